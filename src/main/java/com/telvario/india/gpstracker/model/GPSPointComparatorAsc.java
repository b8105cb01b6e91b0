package com.telvario.india.gpstracker.model;

import java.util.Comparator;

/**
 * Orders points by time, oldest first.
 */
public class GPSPointComparatorAsc implements Comparator<GPSPoint> {
    @Override
    public int compare(GPSPoint lhs, GPSPoint rhs) {
        return Long.compare(lhs.getTime(), rhs.getTime());
    }
}
