/*
 * Holds three public float components that callers read and write in place; both set overloads
 * copy values into this instance.
 */
package com.jalmevia.photography.slideshow;

/** A mutable triple of floats. */
class Vector3f {

    public float x;
    public float y;
    public float z;

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3f v) {
        set(v.x, v.y, v.z);
    }
}
