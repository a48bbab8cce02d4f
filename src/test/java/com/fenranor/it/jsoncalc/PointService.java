package com.fenranor.it.jsoncalc;

import com.fenranor.it.api.PlainService;

/** A service called in JSON format: its parameters and result go through the json data converter. */
public class PointService extends PlainService {

    public Point move(Point point, Point by) {
        Point moved = new Point();
        moved.x = point.x + by.x;
        moved.y = point.y + by.y;
        return moved;
    }
}
