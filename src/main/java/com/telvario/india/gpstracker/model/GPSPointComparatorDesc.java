package com.telvario.india.gpstracker.model;

import java.util.Comparator;

/**
 * Orders points by time, newest first.
 */
public class GPSPointComparatorDesc implements Comparator<GPSPoint> {
    @Override
    public int compare(GPSPoint lhs, GPSPoint rhs) {
        return Long.compare(rhs.getTime(), lhs.getTime());
    }
}
