/*
 * Read-only view of wave data: a point count and a list of points, each giving the minimum and
 * maximum of both channels as ints.
 */
package com.alvaza.models;

import java.util.List;

/**
 * Audio wave of a media file: per point the minimum and maximum of the left and right channel.
 */
public interface AudioWavePointInfo {

    int getCount();

    List<AudioWavePoint> getWavePoints();

    interface AudioWavePoint {
        int getLeftCHMaximum();

        int getLeftCHMinimum();

        int getRightCHMaximum();

        int getRightCHMinimum();
    }
}
