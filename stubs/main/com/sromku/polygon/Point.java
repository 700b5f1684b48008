// Stand-in for the polygon library's Point, which no registry serves: only what the SDK calls.
package com.sromku.polygon;

public class Point {

    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
