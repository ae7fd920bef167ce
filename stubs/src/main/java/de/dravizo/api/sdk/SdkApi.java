/*
 * Stand-in for the maker's API client library (de.dravizo.api), which is not served: only the
 * members the SDK calls, written from its callers. It sends each call as JSON over HTTP to the
 * URL it was given, with the key in the X-Api-Key header.
 */
package de.dravizo.api.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.vividsolutions.jts.geom.Point;

import de.dravizo.api.parkevent.ParkEventLiveLeavingIntern;
import de.dravizo.api.requestsResponse.getConfig.GetConfigRequest;
import de.dravizo.api.requestsResponse.getConfig.GetConfigResponse;
import de.dravizo.api.sdk.route.Route;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import rx.Observable;

/**
 * Client of the SDK part of the parking service.
 */
public class SdkApi {
    /** Points go as [x, y] (longitude, latitude), timestamps as milliseconds. */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Point.class, (JsonSerializer<Point>) (point, type, context) -> {
                JsonArray coordinates = new JsonArray();
                coordinates.add(point.getX());
                coordinates.add(point.getY());
                return coordinates;
            })
            .registerTypeAdapter(Timestamp.class, (JsonSerializer<Timestamp>) (timestamp, type, context) -> new JsonPrimitive(timestamp.getTime()))
            .create();

    private final String url;
    private final String key;

    public SdkApi(String url, String key) {
        this.url = url;
        this.key = key;
    }

    public Observable<GetConfigResponse> getConfig(GetConfigRequest request) {
        return Observable.fromCallable(() -> GSON.fromJson(post("getConfig", request), GetConfigResponse.class));
    }

    /** Emits the id the service gave the route. */
    public Observable<Long> addRoute(Route route) {
        return Observable.fromCallable(() -> Long.valueOf(post("addRoute", route).trim()));
    }

    public Observable<Void> addLiveParkEvent(ParkEventLiveLeavingIntern event) {
        return Observable.fromCallable(() -> {
            post("addLiveParkEvent", event);
            return null;
        });
    }

    private String post(String path, Object body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Api-Key", key);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException(path + " answered HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
