/*
 * Tracks one touch gesture, fed one MotionEvent at a time through processaEvento. For each of the
 * first ten pointer indexes it keeps the last position and the movement since the previous event,
 * which deltaMovimento returns. It also decides whether the gesture is a click. ACTION_DOWN starts
 * one, and the gesture stops being a click as soon as a second pointer goes down or any pointer
 * gets at least 20 dp from the first touch. setClick lets the caller override the result.
 */
package com.pellaTia.apptc20.sinottico;

import android.view.MotionEvent;

import com.pellaTia.apptc20.touchimage.Vettore2D;

/**
 * Follows one gesture: the movement of each pointer since the previous event, and whether the
 * gesture was a click (a press that moved less than 20 dp in all).
 */
public class SimpleTouchHelper {

    /**
     * The limit is in dp and is compared after multiplying by density. For example, 20 × 2.0 = 40
     * px on a density-2 screen.
     */
    private static final int MAX_CLICK_DISTANCE = 20;
    private static final int MAX_PUNTATORI = 10;

    private final float mDensity;
    private final Vettore2D[] precedenti = new Vettore2D[MAX_PUNTATORI];
    private final Vettore2D[] delta = new Vettore2D[MAX_PUNTATORI];
    private Vettore2D inizio;
    private boolean click;

    public SimpleTouchHelper(float density) {
        mDensity = density;
    }

    public void processaEvento(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                inizio = new Vettore2D(event.getX(0), event.getY(0));
                click = true;
                break;
            case MotionEvent.ACTION_UP:
                if (inizio != null && Vettore2D.sottrai(new Vettore2D(event.getX(0), event.getY(0)), inizio)
                        .getLength() >= MAX_CLICK_DISTANCE * mDensity) {
                    click = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                click = false;
                break;
        }
        for (int i = 0; i < event.getPointerCount() && i < MAX_PUNTATORI; i++) {
            Vettore2D punto = new Vettore2D(event.getX(i), event.getY(i));
            int action = event.getActionMasked();
            // A slot restarts on any down event, so a pointer's first delta is zero rather than a
            // jump from where a finger was in an earlier gesture.
            boolean nuovo = precedenti[i] == null || action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_POINTER_DOWN;
            delta[i] = nuovo ? new Vettore2D(0, 0) : Vettore2D.sottrai(punto, precedenti[i]);
            precedenti[i] = punto;
            // Every pointer is measured from the first pointer's down position, so any pointer
            // drawn 20 dp or more from that spot also cancels the click.
            if (inizio != null && Vettore2D.sottrai(punto, inizio).getLength() >= MAX_CLICK_DISTANCE * mDensity) {
                click = false;
            }
        }
    }

    public boolean wasClick() {
        return click;
    }

    public void setClick(boolean click) {
        this.click = click;
    }

    /**
     * The movement of that pointer since the previous event.
     */
    public Vettore2D deltaMovimento(int pointer) {
        // A slot that was never written gives a zero vector. An index of ten or more throws,
        // because the arrays hold only ten slots.
        return delta[pointer] == null ? new Vettore2D(0, 0) : delta[pointer];
    }
}
