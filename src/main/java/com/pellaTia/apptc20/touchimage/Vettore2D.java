/*
 * A mutable 2D float vector: set and aggiungi change it in place, while sottrai returns a new
 * vector and leaves both inputs unchanged. getLength gives the Euclidean length; for example, (3,
 * 4) has length 5.
 */
package com.pellaTia.apptc20.touchimage;

public class Vettore2D {

    private float x;
    private float y;

    public Vettore2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Adds v to this vector in place.
     */
    public void aggiungi(Vettore2D v) {
        x += v.x;
        y += v.y;
    }

    /**
     * a - b.
     */
    public static Vettore2D sottrai(Vettore2D a, Vettore2D b) {
        return new Vettore2D(a.x - b.x, a.y - b.y);
    }

    public float getLength() {
        // The squares are summed in float and widened to double only for sqrt.
        return (float) Math.sqrt(x * x + y * y);
    }
}
