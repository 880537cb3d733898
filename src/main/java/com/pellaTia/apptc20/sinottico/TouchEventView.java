/*
 * Draws a zoomable, pannable timetable: one column per entry of sale, two rows per hour listed in
 * ore, and a box for each session placed by its room and its start and end times. setDati must run
 * first: it stores the data, builds the hour range, picks the initial and minimum zoom and resets
 * the pan offset. onDraw scales the canvas, shifts it by mPosizione, and draws the grid, the
 * session boxes, then the hour column and the room header on top. drawSessioni records each drawn
 * box's screen rectangle, and onTouchEvent uses those rectangles to turn a short tap into an
 * OnSessioneClick call. A pinch gesture changes mScaleFactor through ScaleListener.
 */
package com.pellaTia.apptc20.sinottico;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.touchimage.Vettore2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * getContext() must be an Activity: reset, panning and getStatusBarHeight all cast it, and panning
 * also reads its action bar, so a missing action bar fails on the first pan.
 */
public class TouchEventView extends View {

    /**
     * Column labels in display order; the index of a room name in this list is its column, and the
     * text goes through Html.fromHtml before drawing.
     */
    private ArrayList<String> sale;
    /**
     * Each array is read by index: 0 is the key for tap lookup and the value handed to the
     * listener, 1 is HTML text, 2 and 3 are start and end times, 4 is the room name matched
     * against sale, 5 is an icon flag string, and the optional 6 holds comma-separated tag
     * colours.
     */
    private ArrayList<String[]> sessioni;
    /**
     * Consecutive 24-hour values from the first to the last hour; each gets one label and two grid
     * rows.
     */
    private int[] ore;
    /**
     * All four sizes are in dp and are multiplied by mDensity before use; one row of ALTEZZA_CELLE
     * is half an hour.
     */
    private final int ALTEZZA_CELLE = 100;
    private final int LARGHEZZA_CELLE = 200;
    private final int LARGHEZZA_ORE = 80;
    private final int ALTEZZA_SALE = 50;

    private final int COLORE_BARRA_SALE = Color.DKGRAY;
    private final int COLORE_TXT_SALE = Color.WHITE;

    private int colorePrincipale = Color.BLUE;
    private int coloreTesti = Color.YELLOW;

    /**
     * Applied to the canvas before the pan translation, so mPosizione and the stored rectangles
     * are in unscaled pixels, and getSessione multiplies them by this factor to compare with touch
     * pixels.
     */
    private float mScaleFactor = 1.f;
    /**
     * True when the first time falls on the hour; it adds one row above the first hour, so grid
     * lines, hour labels and sessions all move down by one row.
     */
    private boolean disegnaMezzoraIniziale = false;
    private ScaleGestureDetector mScaleDetector;

    private final int COLORE_SFONDO;
    private final int COLORE_TXT_ORE;
    private Paint mPaint;
    private Paint mPaintTick;
    private final float mDensity;
    /**
     * Pan offset, kept at or below zero on both axes by onTouchEvent; it stays null until reset
     * runs.
     */
    private Vettore2D mPosizione;

    /**
     * These views are never attached to a parent: each gets its size from a manual layout() call
     * and is drawn with draw(canvas) again and again with new text, so one instance serves every
     * cell of its kind.
     */
    private final TextView txtVSessioni;
    private final TextView txtVSale;
    private final TextView txtVOre;
    private final TextView txtVFillSale;
    private final TextView txtVFillOre;
    private final LinearLayout tagLayout;

    private Paint mPaintRect;

    private float xPrecedente;
    private float yPrecedente;

    /**
     * Time and position of ACTION_DOWN, compared at ACTION_UP to tell a tap from a drag.
     */
    private long momentoClick;
    private Vettore2D posizioneClick;

    private float MAX_CLICK_DISTANCE;
    private static final int MAX_CLICK_DURATION = 300;
    private float screenHeight;
    private float screenWidth;
    /**
     * Lower zoom bound set in setDati; it stays 0 until then, so before setDati only the upper
     * bound of 2 limits zoom.
     */
    private float minScaleFactor;

    private OnSessioneClick mOnSessioneClick;

    /**
     * Maps a session key to the last drawn box as left, top, right, bottom in unscaled screen
     * pixels; drawSessioni rebuilds it on every frame.
     */
    private HashMap<String, int[]> sezioniPosizionate;

    public TouchEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        COLORE_SFONDO = getContext().getResources().getColor(android.R.color.background_light);
        COLORE_TXT_ORE = getContext().getResources().getColor(R.color.neretto);
        mPaint = new Paint();
        mPaintTick = new Paint();
        mPaintRect = new Paint();
        mPaintRect.setColor(Color.BLUE);
        mPaintRect.setStyle(Paint.Style.FILL);
        mDensity = getContext().getResources().getDisplayMetrics().density;
        // Scales the tap tolerance with the display, e.g. 20 dp at density 2 gives 40 px.
        MAX_CLICK_DISTANCE = 20 * mDensity;

        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        mPaint.setStrokeWidth(1 * mDensity);
        mPaintTick.setStrokeWidth(2 * mDensity);

        sezioniPosizionate = new HashMap<>();

        txtVSessioni = new TextView(getContext());
        txtVSessioni.setBackgroundResource(R.drawable.rectangle);
        // The cast requires R.drawable.rectangle to inflate to a GradientDrawable, which lets
        // setColori recolour its fill and stroke later.
        GradientDrawable bgShape1 = (GradientDrawable) txtVSessioni.getBackground();
        bgShape1.setStroke((int) (1 * mDensity), coloreTesti);
        bgShape1.setColor(colorePrincipale);
        txtVSessioni.setTextColor(coloreTesti);
        txtVSessioni.setTextSize(18);

        txtVSale = new TextView(getContext());
        txtVSale.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_CELLE * mDensity), (int) (ALTEZZA_SALE * mDensity)));
        // layout() is needed because no parent measures this view; without a size, draw(canvas)
        // would render nothing.
        txtVSale.layout(0, 0, (int) (LARGHEZZA_CELLE * mDensity), (int) (ALTEZZA_SALE * mDensity));
        txtVSale.setGravity(Gravity.CENTER);
        txtVSale.setTextSize(18);
        txtVSale.setTextColor(COLORE_TXT_SALE);
        txtVSale.setBackgroundColor(COLORE_BARRA_SALE);


        txtVOre = new TextView(getContext());
        // Two rows tall, so each hour label covers exactly one hour of grid.
        txtVOre.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE * mDensity), (int) (ALTEZZA_CELLE * 2 * mDensity)));
        txtVOre.layout(0, 0, (int) (LARGHEZZA_ORE * mDensity), (int) (ALTEZZA_CELLE * 2 * mDensity));
        txtVOre.setTextSize(18);
        txtVOre.setBackgroundColor(COLORE_SFONDO);

        txtVFillSale = new TextView(getContext());
        txtVFillSale.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE * mDensity), (int) (ALTEZZA_SALE * mDensity)));
        txtVFillSale.layout(0, 0, (int) (LARGHEZZA_ORE * mDensity), (int) (ALTEZZA_SALE * mDensity));
        txtVFillSale.setGravity(Gravity.CENTER);
        txtVFillSale.setBackgroundColor(COLORE_BARRA_SALE);

        txtVFillOre = new TextView(getContext());
        txtVFillOre.setLayoutParams(new ViewGroup.LayoutParams((int) (LARGHEZZA_ORE * mDensity), (int) (ALTEZZA_CELLE * mDensity)));
        txtVFillOre.layout(0, 0, (int) (LARGHEZZA_ORE * mDensity), (int) (ALTEZZA_CELLE * mDensity));
        txtVFillOre.setGravity(Gravity.CENTER);
        txtVFillOre.setBackgroundColor(COLORE_SFONDO);

        tagLayout = new LinearLayout(getContext());
        tagLayout.setBackgroundColor(Color.BLUE);
        tagLayout.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * A null argument keeps the current colour; both colours are then reapplied to the shared
     * session background and text.
     */
    public void setColori(Integer colorePrincipale, Integer coloreScritta) {
        if (colorePrincipale != null) {
            this.colorePrincipale = colorePrincipale;
        }

        if (coloreScritta != null) {
            this.coloreTesti = coloreScritta;
        }

        GradientDrawable bgShape1 = (GradientDrawable) txtVSessioni.getBackground();
        bgShape1.setStroke((int) (1 * mDensity), coloreTesti);
        bgShape1.setColor(this.colorePrincipale);
        txtVSessioni.setTextColor(coloreTesti);

    }

    public boolean isDatiSetted() {
        return sessioni != null && sale != null;
    }

    /**
     * Times must look like "9:00 AM", with a colon between hour and minutes, otherwise oreP[1] or
     * oreU[1] does not exist and the split fails.
     */
    public void setDati(ArrayList<String> sale, String primoOrario, String ultimoOrario, ArrayList<String[]> sessioni) {
        this.sale = sale;
        this.sessioni = sessioni;
        String[] oreP = primoOrario.split(":");
        String[] oreU = ultimoOrario.split(":");
        // Only AM or PM is stripped from the minutes part; e.g. "9:00 AM" gives hour 9 and minutes
        // 0, and "6:45 PM" gives 18 and 45.
        int oreIniziali = addPM(Integer.parseInt(oreP[0]), oreP[1].contains("PM"));
        int mezzoraIniziale = Integer.parseInt(oreP[1].replace(" AM", "").replace(" PM", ""));
        int oreFinali = addPM(Integer.parseInt(oreU[0]), oreU[1].contains("PM"));
        int mezzoraFinale = Integer.parseInt(oreU[1].replace(" AM", "").replace(" PM", ""));

        if (mezzoraIniziale == 0) {
            disegnaMezzoraIniziale = true;
        } else {
            disegnaMezzoraIniziale = false;
        }

        // Final minutes past the half hour add one more hour, so "6:45 PM" extends the range to
        // 19; with a start of 9, numeroOre is 19 - 9 + 1 = 11.
        if (mezzoraFinale > 30) {
            oreFinali++;
        }

        int numeroOre = oreFinali - oreIniziali + 1;

        int[] ore = new int[numeroOre];
        for (int i = 0; i < numeroOre; i++) ore[i] = i + oreIniziali;
        this.ore = ore;

        //set scale factor
        setMScaleFactor(3);

        // The smallest zoom that still fits all columns plus the hour column in width, or all rows
        // (two per hour plus three) plus the header in height; e.g. 4 rooms at density 3 on a 1080
        // px screen give 1080 / 2640 ≈ 0.41 for the width term.
        minScaleFactor = Math.min(screenWidth / (LARGHEZZA_CELLE * sale.size() * mDensity + LARGHEZZA_ORE * mDensity), screenHeight / ((ALTEZZA_CELLE * (this.ore.length * 2 + 3) + ALTEZZA_SALE) * mDensity));


        //set position to 0
        reset();
    }

    /**
     * Reads sale, so setDati must have stored it first; with no more rooms than howManySales every
     * column fits the width, otherwise howManySales and a half columns fit.
     */
    public void setMScaleFactor (int howManySales) {
        if (sale.size() <= howManySales) {
            mScaleFactor = screenWidth / (LARGHEZZA_CELLE * sale.size() * mDensity + LARGHEZZA_ORE * mDensity);
        } else {
            // E.g. 5 rooms, howManySales 3, density 3, width 1080: 1080 / (200·3.5·3 + 80·3) =
            // 1080 / 2340 ≈ 0.46.
            mScaleFactor = screenWidth / (LARGHEZZA_CELLE * (howManySales + 0.5f) * mDensity + LARGHEZZA_ORE * mDensity);
        }

    }

    public void setOnSessioneClick(OnSessioneClick event) {
        mOnSessioneClick = event;
    }

    /**
     * Invalidation goes through runOnUiThread so reset may be called from a background thread.
     */
    public void reset() {

        mPosizione = new Vettore2D(0, 0);

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });


    }

    @Override
    public void onDraw(Canvas canvas) {
        // Scaling before translating means the translation by mPosizione is also multiplied by the
        // zoom.
        canvas.scale(mScaleFactor, mScaleFactor);

        canvas.drawColor(COLORE_SFONDO);

        if (mPosizione != null) {
            Log.d("POSIZIONE SCHERMATA", "X: " + Float.toString(mPosizione.getX()) + " Y: " + Float.toString(mPosizione.getY()));
        }

        // Before setDati only the background is painted.
        if (sale != null) {
            canvas.translate(mPosizione.getX(), mPosizione.getY());

            drawGrid(canvas);

            if (sessioni.size() > 0) {
                drawSessioni(canvas);
            }
            // Drawn after the grid and sessions so the hour column and header cover them while the
            // grid scrolls underneath.
            drawOre(canvas);
            drawSale(canvas);
        }
    }

    private void drawGrid(Canvas canvas) {

        for (int number = 0; number < sale.size(); number++) {

            // Vertical line at the right edge of each column; its top is offset by
            // -mPosizione.getY() so it always starts just under the pinned header.
            canvas.drawLine(
                    (LARGHEZZA_CELLE + LARGHEZZA_ORE + number * LARGHEZZA_CELLE) * mDensity,
                    (ALTEZZA_SALE * mDensity - mPosizione.getY()),
                    (LARGHEZZA_CELLE + LARGHEZZA_ORE + number * LARGHEZZA_CELLE) * mDensity,
                    ((this.ore.length * 2) * ALTEZZA_CELLE + ALTEZZA_SALE + ALTEZZA_CELLE) * mDensity,
                    mPaintTick
            );

        }

        // One horizontal line at the bottom of each row, plus the extra row when
        // disegnaMezzoraIniziale is true; each line starts at the right edge of the pinned hour
        // column.
        for (int i = 0; i < this.ore.length * 2 + ((disegnaMezzoraIniziale ?  1 : 0)); i++) {

            // The paint choice puts the 2 dp line on whole hours and the 1 dp line on half hours
            // in both cases, e.g. with an extra first row, i = 0 is the bottom of that row, which
            // is the first whole hour.
            canvas.drawLine(
                    LARGHEZZA_ORE * mDensity - mPosizione.getX(),
                    (ALTEZZA_SALE + i * ALTEZZA_CELLE + ALTEZZA_CELLE) * mDensity,
                    (LARGHEZZA_ORE + sale.size() * LARGHEZZA_CELLE) * mDensity,
                    (ALTEZZA_SALE + i * ALTEZZA_CELLE + ALTEZZA_CELLE) * mDensity,
                    i % 2 == 1 ? (disegnaMezzoraIniziale ? mPaint : mPaintTick) : (disegnaMezzoraIniziale ? mPaintTick : mPaint));
        }

    }

    private void drawSale(Canvas canvas) {
        canvas.save();
        // Undoing the vertical pan pins the header to the top while it still scrolls sideways with
        // the grid.
        canvas.translate(0, -mPosizione.getY());

        // The filler covers the corner above the hour column.
        txtVFillSale.draw(canvas);
        canvas.translate((int) (LARGHEZZA_ORE * mDensity), 0);

        for (String salaStr : sale) {
            txtVSale.setText(Html.fromHtml(salaStr).toString());
            txtVSale.draw(canvas);
            canvas.translate((int) (LARGHEZZA_CELLE * mDensity), 0);
        }

        canvas.restore();

    }

    private void drawOre(Canvas canvas) {

        canvas.save();

        // Undoing the horizontal pan pins the hour column to the left while it scrolls vertically
        // with the grid.
        canvas.translate(-mPosizione.getX(), (int)(ALTEZZA_SALE * mDensity));

        if (disegnaMezzoraIniziale) {
            txtVFillOre.draw(canvas);
            // After the one-row filler, labels shift up by half the text size so the text sits
            // across its hour line.
            canvas.translate(0, (int) ((ALTEZZA_CELLE * mDensity) - txtVOre.getTextSize() / 2 - txtVOre.getPaddingTop()));
        }

        for (int i = 0; i < ore.length; i++) {
            txtVOre.setText(Integer.toString(ore[i]) + ":00");
            txtVOre.setTextColor(COLORE_TXT_ORE);
            txtVOre.draw(canvas);
            canvas.translate(0, (int) (ALTEZZA_CELLE * 2 * mDensity));
        }

        // A blank cell after the last label so the background also covers the column below it.
        txtVOre.setText(" ");
        txtVOre.draw(canvas);

        canvas.restore();
    }

    private void drawSessioni(Canvas canvas) {
        // Rebuilt every frame, so a tap can only hit boxes from the most recent draw.
        sezioniPosizionate = new HashMap<>();
        for (String[] sessione : sessioni) {
            int first = (int) (LARGHEZZA_ORE * mDensity);
            // indexOf returns -1 for a room that is not in sale, which places the box one column
            // left of the first one.
            int startX = (int) (sale.indexOf(sessione[4])  * LARGHEZZA_CELLE * mDensity) + first;

            int endX = (int) (startX + LARGHEZZA_CELLE * mDensity);

            // A '.' is accepted as the separator. Without any separator, the last two characters
            // are read as minutes.
            String[] oreInizialiP = sessione[2].replace(".", ":").replace(" AM", "").replace(" PM", "").split(":");
            String[] oreFinaliP = sessione[3].replace(".", ":").replace(" AM", "").replace(" PM", "").split(":");

            int oreIniziali = -1;
            int mezzoraIniziale = -1;
            int oreFinali = -1;
            int mezzoraFinale = -1;

            if (oreInizialiP.length == 2) {
                oreIniziali = Integer.parseInt(oreInizialiP[0]);
                mezzoraIniziale = Integer.parseInt(oreInizialiP[1]);
            } else {
                oreIniziali = Integer.parseInt(oreInizialiP[0].substring(0, oreInizialiP[0].length() - 2));
                mezzoraIniziale = Integer.parseInt(oreInizialiP[0].substring(oreInizialiP[0].length()-2, oreInizialiP[0].length()));
            }

            oreIniziali = addPM(oreIniziali, sessione[2].contains("PM"));


            if (oreFinaliP.length == 2) {
                oreFinali = Integer.parseInt(oreFinaliP[0]);
                mezzoraFinale = Integer.parseInt(oreFinaliP[1]);
            } else {
                oreFinali = Integer.parseInt(oreFinaliP[0].substring(0, oreFinaliP[0].length() - 2));
                mezzoraFinale = Integer.parseInt(oreFinaliP[0].substring(oreFinaliP[0].length()-2, oreFinaliP[0].length()));
            }

            oreFinali = addPM(oreFinali, sessione[3].contains("PM"));

            // E.g. ore[0] = 9 with the extra row, start 10:15: 50 + 1.5·200 + 15/30·100 = 400 dp,
            // which is header 50, filler 100, one hour 200, then 50 for 15 minutes.
            double firstY = ALTEZZA_SALE + (oreIniziali - ore[0] + (disegnaMezzoraIniziale ? 0.5 : 0)) * ALTEZZA_CELLE * 2 + mezzoraIniziale / 30.0 * ALTEZZA_CELLE;
            int startY = (int) (firstY * mDensity);

            double firstYEnd = ALTEZZA_SALE + (oreFinali - ore[0] + (disegnaMezzoraIniziale ? 0.5 : 0)) * ALTEZZA_CELLE * 2 + mezzoraFinale / 30.0 * ALTEZZA_CELLE;
            int endY = (int) (firstYEnd * mDensity);

            if (startX > mPosizione.getX() || endX < mPosizione.getX() + screenWidth) {
                if (startY > mPosizione.getY() || endY < mPosizione.getY() + screenHeight) {
                    canvas.save();
                    // View.draw paints at the canvas origin and ignores the layout position, so
                    // this translation is what places the box; layout() only sets its size.
                    canvas.translate(startX, startY);
                    txtVSessioni.setLayoutParams(new ViewGroup.LayoutParams(endX - startX, endY - startY));
                    txtVSessioni.layout(startX, startY, endX, endY);
                    // The first and last characters of field 5 select a top icon: both "1", only
                    // the first, only the last, or neither, the last giving no icon.
                    if (sessione[5].startsWith("1")) {
                        if (sessione[5].endsWith("1")) {
                            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyabstract, 0, 0);
                        } else {
                            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_easyrec, 0, 0);
                        }
                    } else {
                        if (sessione[5].endsWith("1")) {
                            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sinottico_abstract, 0, 0);
                        } else {
                            txtVSessioni.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    }

                    // All operands are ints, so the division truncates to whole lines; e.g. a 200
                    // px box, a 48 px icon and a 50 px line height give 152 / 50 = 3 lines.
                    float space = (txtVSessioni.getHeight() - (txtVSessioni.getCompoundDrawables()[1] != null ? txtVSessioni.getCompoundDrawables()[1].getIntrinsicHeight() : 0)) / txtVSessioni.getLineHeight();
                    txtVSessioni.setMaxLines((int)space);
                    txtVSessioni.setEllipsize(TextUtils.TruncateAt.END);
                    txtVSessioni.setText(sessione[1] != null ? Html.fromHtml(sessione[1]) : "");
                    // The left padding of one tenth of the width keeps text clear of the tag
                    // strips, which are that wide.
                    txtVSessioni.setPadding((endX - startX) / 10, 0, 0, 0);
                    // A failing draw is only logged, and the box is still recorded below, so it
                    // remains tappable.
                    try {
                        txtVSessioni.draw(canvas);
                    } catch (Exception e) {
                        Log.d("ERRORE SESSIONE", "Sessione " + sessione[1] + " errore", e);
                    }

                    // Adding the pan offset turns grid coordinates into unscaled screen
                    // coordinates for this frame.
                    int[] risultato = {(int)(startX + mPosizione.getX()), (int)(startY + mPosizione.getY()), (int)(endX + mPosizione.getX()), (int)(endY + mPosizione.getY())};

                    sezioniPosizionate.put(sessione[0], risultato);

                    //DISEGNAMO I TAG
                    if (sessione.length > 6 && sessione[6] != null && !"".equals(sessione[6])){
                        String[] colori = sessione[6].split(",");
                        // Strips split the box height evenly with integer division; String.split
                        // drops trailing empty entries, so "#f00,#0f0," makes two strips, while an
                        // empty entry in the middle draws white.
                        int altezza = ((endY - startY)/ colori.length);
                        for (int i = 0; i < colori.length; i++) {

                            if (i != 0) {
                                // Each strip after the first moves the canvas down one strip
                                // height, and tagLayout is drawn at the new origin.
                                canvas.translate(0, altezza);
                            }


                            tagLayout.setLayoutParams(new LinearLayout.LayoutParams((endX-startX) / 10 , endY - startY));
                            tagLayout.layout(startX, i * altezza, startX + (endX-startX) / 10, (i+1) * altezza);
                            if (colori[i] != null && colori[i].length() > 0) {
                                try {
                                    // Color.parseColor throws on an unknown format, which is
                                    // reported and replaced by white.
                                    tagLayout.setBackgroundColor(Color.parseColor(colori[i]));
                                } catch (Exception e) {
                                    ContainerActivity.handleException(e);
                                    tagLayout.setBackgroundColor(Color.WHITE);
                                }
                            } else {
                                tagLayout.setBackgroundColor(Color.WHITE);
                            }

                            tagLayout.draw(canvas);

                        }
                    }
                    // Undoes the box translation and every tag shift together.
                    canvas.restore();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event before panning runs, so a pinch also pans through the
        // ACTION_MOVE events it produces.
        mScaleDetector.onTouchEvent(event);

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xPrecedente = x;
                yPrecedente = y;

                momentoClick = System.currentTimeMillis();
                posizioneClick = new Vettore2D(x, y);

                // Returning true here is what makes the view receive the later MOVE and UP events
                // of the gesture.
                return true;

            case MotionEvent.ACTION_MOVE:
                // Before setDati there is no position or grid to pan.
                if (!isDatiSetted()) {
                    break;
                }
                // mPosizione is in grid units (applied after the scale), so the finger's pixels
                // are divided by the zoom.
                mPosizione.aggiungi(new Vettore2D((x - xPrecedente) / mScaleFactor, (y - yPrecedente) / mScaleFactor));
                // The offset is clamped between zero and the negative grid extent, e.g. 3 rooms at
                // density 2 allow x down to -1200.
                if (mPosizione.getX() > 0) {
                    mPosizione.set(0, mPosizione.getY());
                }

                if (mPosizione.getY() > 0) {
                    mPosizione.set(mPosizione.getX(), 0);
                }

                if (mPosizione.getX() < -(sale.size() * LARGHEZZA_CELLE) * mDensity) {
                    mPosizione.set(-(sale.size() * LARGHEZZA_CELLE) * mDensity, mPosizione.getY());
                }

                // The vertical limit also subtracts the action bar and status bar heights, so the
                // last rows can scroll above the system bars.
                if (mPosizione.getY() < -((this.ore.length * 2) * ALTEZZA_CELLE + ALTEZZA_CELLE ) * mDensity - ((Activity) getContext()).getActionBar().getHeight() - getStatusBarHeight()) {
                    mPosizione.set(mPosizione.getX(), -((this.ore.length * 2) * ALTEZZA_CELLE + ALTEZZA_CELLE ) * mDensity - ((Activity) getContext()).getActionBar().getHeight() - getStatusBarHeight());
                }

                xPrecedente = x;
                yPrecedente = y;
                break;

            case MotionEvent.ACTION_UP:

                Vettore2D deltaDown = Vettore2D.sottrai(new Vettore2D(x, y), posizioneClick);

                // A tap must stay within MAX_CLICK_DISTANCE of the down point and last under 300
                // ms; longer or wider gestures count as pans only.
                if (deltaDown.getLength() < MAX_CLICK_DISTANCE && (System.currentTimeMillis() - momentoClick) < MAX_CLICK_DURATION) {
                    String idSessione = getSessione(new Vettore2D(x, y));
                    if (mOnSessioneClick != null && idSessione != null) {
                        mOnSessioneClick.onSessioneClick(idSessione);
                    }
                }
                break;

            default:
                // Any other action, such as a cancel, is refused without a redraw.
                return false;
        }

        invalidate();
        return true;
    }

    private String getSessione(Vettore2D punto) {
        int x = (int)(punto.getX());
        int y = (int)(punto.getY());
        for (Map.Entry<String, int[]> entry : sezioniPosizionate.entrySet()) {
            int[] rettangolo = entry.getValue();
            // Inequalities are strict, so a touch exactly on an edge misses; HashMap order is
            // unspecified, so with overlapping boxes any one of them may be returned.
            if ((rettangolo[0] * mScaleFactor) < x && (rettangolo[1] * mScaleFactor) < y && (rettangolo[2] * mScaleFactor) > x && (rettangolo[3] * mScaleFactor) > y) {
                Log.w("SESSIONE", "trovata la sessione" + entry.getKey());
                return entry.getKey();
            }
        }
        Log.w("SESSIONE", "non trovata la sessione");
        return null;
    }

    /**
     * The top of the visible display frame is the space taken by the status bar.
     */
    public int getStatusBarHeight() {
        Rect rect = new Rect();
        ((Activity)getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Converts a 12-hour value to 24-hour: 3 PM gives 15, and 12 is returned unchanged for both AM
     * and PM.
     */
    private int addPM(int ore, boolean PM) {
        if (ore != 12) {
            return PM ? ore + 12 : ore;
        }

        return ore;
    }




    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous event, so it multiplies the
            // current zoom, e.g. 0.5 · 1.1 = 0.55.
            mScaleFactor *= detector.getScaleFactor();


            // Clamped between minScaleFactor, which is 0 before setDati, and a 2x maximum.
            mScaleFactor = Math.max(minScaleFactor, Math.min(mScaleFactor, 2.0f));

            invalidate();
            return true;
        }
    }

    /**
     * Receives field 0 of the session whose drawn box contained a short tap.
     */
    public interface OnSessioneClick {
        public void onSessioneClick(String idSessione);
    }

}
