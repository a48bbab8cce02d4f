/*
 * Mutable pair of int coordinates, taken and returned by PointService.move.
 */
package com.fenranor.it.jsoncalc;

public class Point {

    public int x;

    public int y;
}
