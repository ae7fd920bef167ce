/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.sdk.route;

import com.vividsolutions.jts.geom.Point;

import java.sql.Timestamp;

/**
 * One fix of a track, or a marker of a state change when it has no point.
 */
public class RoutePoint {
    private Long id;
    private Timestamp timestamp;
    private Point point;
    private Float speed;
    private Float accuracy;
    private String state;
    private Float bearing;
    private Float altitude;

    public RoutePoint() {
    }

    public RoutePoint(Long id, Timestamp timestamp, Point point, Float speed, Float accuracy, String state, Float bearing, Float altitude) {
        this.id = id;
        this.timestamp = timestamp;
        this.point = point;
        this.speed = speed;
        this.accuracy = accuracy;
        this.state = state;
        this.bearing = bearing;
        this.altitude = altitude;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Float getBearing() {
        return bearing;
    }

    public void setBearing(Float bearing) {
        this.bearing = bearing;
    }

    public Float getAltitude() {
        return altitude;
    }

    public void setAltitude(Float altitude) {
        this.altitude = altitude;
    }
}
