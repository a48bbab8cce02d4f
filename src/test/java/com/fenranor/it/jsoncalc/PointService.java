package com.fenranor.it.jsoncalc;

import com.fenranor.service.api.Service;
import com.fenranor.service.api.StartContext;
import com.fenranor.service.api.StopContext;
import com.fenranor.service.api.config.Configuration;

/** A service called in JSON format: its parameters and result go through the json data converter. */
public class PointService implements Service {

    @Override
    public void initialize(Configuration configuration) {
    }

    @Override
    public void start(StartContext startContext) {
    }

    @Override
    public void stop(StopContext stopContext) {
    }

    public Point move(Point point, Point by) {
        Point moved = new Point();
        moved.x = point.x + by.x;
        moved.y = point.y + by.y;
        return moved;
    }
}
