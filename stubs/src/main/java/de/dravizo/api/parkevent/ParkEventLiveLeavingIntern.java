/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers.
 */
package de.dravizo.api.parkevent;

import com.vividsolutions.jts.geom.Point;

import de.dravizo.api.datasource.Datasource;

import java.sql.Timestamp;

public class ParkEventLiveLeavingIntern {
    private Long id;
    private Point position;
    private Timestamp timestamp;
    private Datasource datasource;

    public ParkEventLiveLeavingIntern(Long id, Point position, Timestamp timestamp, Datasource datasource) {
        this.id = id;
        this.position = position;
        this.timestamp = timestamp;
        this.datasource = datasource;
    }
}
