package de.dravizo.android.sdk;

import com.vividsolutions.jts.geom.Point;

import java.sql.Timestamp;

/**
 * ParkingPosition
 * where the car was parked (x longitude, y latitude), when, and how accurate the fix was in metres
 */
public class ParkingPosition {
    /**
     * The setters and getters pass the Point and Timestamp objects through without copying, so
     * changing one changes this position.
     */
    private Point position;
    private Timestamp timestamp;
    /**
     * A Float rather than a float, so that an unknown accuracy stays null.
     */
    private Float accuracy;

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * May be null: getLastKnownParkingPosition does not set it.
     */
    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }
}
