/*
 * Static helpers for JTS geometry in degrees, all built through one shared GeometryFactory. They
 * close a vertex list into a polygon while pulling longitudes within 180 degrees of the smallest,
 * build axis-aligned rectangles, and turn a point, a list of points or a polygon's outer ring
 * about the origin. The three rotate2D overloads use the same matrix, so rotating by an angle and
 * then by its negative returns the input. The tiler and renderer rely on this to move into and out
 * of their 60 degree view frame.
 */
package edu.belsavel.mosaic.util;

import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;

public class GeometryUtils {

    /** JTS Geometry Factory with WGS84 spatial reference system */
    public static final GeometryFactory gf = new GeometryFactory(new PrecisionModel(), 4326);
    public static final Coordinate EMPTY_COORDINATE = new Coordinate(0.0, 0.0);

    private GeometryUtils() {
    }

    /**
     * Build a closed polygon from the given coordinates, shifting every longitude
     * more than 180 degrees above the minimum longitude down by 360 degrees.
     *
     * @param tempCoords polygon vertices (without closing point)
     * @return the closed, shifted polygon
     */
    public static Polygon findSmallerWorldPolygon(Coordinate[] tempCoords)
    {
        // minimum(Long) + 180
        final double MAX_LON = Arrays.stream(tempCoords).mapToDouble(Coordinate::getX).min().orElse(0d) + 180;

        // iterate through each coordinate and shift if needed
        Coordinate[] newCoords = new Coordinate[tempCoords.length + 1];
        // Any longitude more than 180 above the minimum is moved down by 360. With vertices at 10
        // and 350, MAX_LON is 190, so 350 becomes -10 and the polygon spans -10..10 instead of
        // 10..350.
        for(int i = 0; i < tempCoords.length; i++) {
            double ra = tempCoords[i].getX();
            double dec = tempCoords[i].getY();
            if (ra > MAX_LON) {
                ra -= 360.0;
            }
            newCoords[i] = new Coordinate(ra, dec);
        }
        // Repeating the first vertex closes the ring, which JTS requires for a polygon shell; the
        // closing entry is the same Coordinate object as the first.
        newCoords[tempCoords.length] = newCoords[0];

        // create a polygon with the modified coordinates
        return gf.createPolygon(newCoords);
    }

    /**
     * Create rectangle
     *
     * @param x0 minimum x
     * @param y0 minimum y
     * @param x1 maximum x
     * @param y1 maximum y
     * @return a rectangle
     */
    public static Polygon createRectangle(double x0, double y0, double x1, double y1) {
        // Five points with the first repeated at the end; with x0 < x1 and y0 < y1 the ring runs
        // counter-clockwise.
        Coordinate[] coords = new Coordinate[] {
                new Coordinate(x0, y0),
                new Coordinate(x1, y0),
                new Coordinate(x1, y1),
                new Coordinate(x0, y1),
                new Coordinate(x0, y0)
        };
        return gf.createPolygon(coords);
    }

    /**
     * Rotate 2D coordinate by given angle in degrees
     *
     * @param coord input 2D coordinate
     * @param angleDeg rotation angle in degrees
     * @return rotated coordinate
     */
    public static Coordinate rotate2D(Coordinate coord, double angleDeg) {
        final double angleRad = Math.toRadians(angleDeg);
        final double cosD = Math.cos(angleRad);
        final double sinD = Math.sin(angleRad);
        // Positive angles turn clockwise in a y-up frame: rotating (1, 0) by 90 gives (0, -1), and
        // by 60 gives (0.5, -0.866).
        final double xRot = coord.x * cosD + coord.y * sinD;
        final double yRot = -coord.x * sinD + coord.y * cosD;
        return new Coordinate(xRot, yRot);
    }

    /**
     * Rotate 2D coordinates by given angle in degrees
     *
     * @param coords list of 2D coordinates
     * @param angleDeg rotation angle in degrees
     * @return rotated coordinates
     */
    public static List<Coordinate> rotate2D(List<Coordinate> coords, double angleDeg) {

        final double angleRad = Math.toRadians(angleDeg);
        final double cosD = Math.cos(angleRad);
        final double sinD = Math.sin(angleRad);

        // Same matrix as the single-point form, with sine and cosine computed once for the whole
        // list; Stream.toList returns an unmodifiable list.
        return coords.stream()
                .map(c -> new Coordinate(c.x * cosD + c.y * sinD, -c.x * sinD + c.y * cosD))
                .toList();
    }

    /**
     * Rotate a polygon by a given angle in degrees
     *
     * @param geo A JTS polygon
     * @param angleDeg rotation angle in degrees
     * @return Rotated polygon
     */
    public static Polygon rotate2D(Polygon geo, double angleDeg) {
        // Only the exterior ring is rotated, so the result has no holes; the ring stays closed
        // because its equal first and last points rotate to equal values.
        Coordinate[] rotatedCoords = Arrays.stream(geo.getExteriorRing().getCoordinates())
                .map(c -> rotate2D(c, angleDeg))
                .toArray(Coordinate[]::new);
        return gf.createPolygon(rotatedCoords);
    }
}
