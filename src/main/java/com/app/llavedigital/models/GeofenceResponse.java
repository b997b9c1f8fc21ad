/*
 * Reply to the nearby-zones call: a success flag and the zones, each able to test whether a point
 * lies inside it. Polygon zones are turned into LatLng lists and checked by ray casting. Every
 * other zone is checked as a circle, comparing great-circle distance from its centre with its
 * radius.
 */
package com.app.llavedigital.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class GeofenceResponse {
    private boolean success;
    private List<Geofence> geofences;

    public boolean isSuccess() {
        return success;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    /**
     * A zone: a circle (centre and radius in metres) or a polygon of [lat, lng] points.
     */
    public static class Geofence {
        private static final double EARTH_RADIUS_METERS = 6371000;

        private int id;
        private String name;
        private String type;
        private double latitude;
        private double longitude;
        private double radius;
        private List<double[]> polygon;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getRadius() {
            return radius;
        }

        /**
         * Reads each inner array as [latitude, longitude]; a null polygon gives an empty list, and
         * each call builds a new list.
         */
        public List<LatLng> getPolygonLatLngs() {
            List<LatLng> points = new ArrayList<>();
            if (polygon != null) {
                for (double[] point : polygon) {
                    points.add(new LatLng(point[0], point[1]));
                }
            }
            return points;
        }

        public boolean isPointInGeofence(double lat, double lon) {
            // Either type name selects the polygon test; any other type, null included, falls to
            // the circle test.
            if ("polygon".equals(type) || "poligono".equals(type)) {
                return isInsidePolygon(lat, lon);
            }
            // The bound is inclusive: a point exactly radius metres from the centre counts as
            // inside.
            return distanceMeters(latitude, longitude, lat, lon) <= radius;
        }

        /**
         * Ray casting: counts the edges that a ray from the point towards east crosses.
         */
        private boolean isInsidePolygon(double lat, double lon) {
            List<LatLng> points = getPolygonLatLngs();
            boolean inside = false;
            // j trails i by one, so each pass tests the edge from point j to point i, and the
            // first pass closes the ring from last to first; an empty list gives false.
            for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
                LatLng a = points.get(i);
                LatLng b = points.get(j);
                // Straddling the point's latitude also makes the two latitudes differ, so the
                // division is never by zero. For square (0,0),(0,1),(1,1),(1,0) and point
                // (0.5,0.5), only the edge at longitude 1 crosses east: one toggle, inside.
                if ((a.latitude > lat) != (b.latitude > lat)
                        && lon < (b.longitude - a.longitude) * (lat - a.latitude)
                        / (b.latitude - a.latitude) + a.longitude) {
                    inside = !inside;
                }
            }
            return inside;
        }

        /**
         * Great-circle (haversine) distance.
         */
        private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
            double dLat = Math.toRadians(lat2 - lat1);
            double dLon = Math.toRadians(lon2 - lon1);
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                    * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            // Example: 0.001 degrees of latitude gives h of about 7.6e-11 and a distance of about
            // 111 m.
            return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(h));
        }
    }
}
