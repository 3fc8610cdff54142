/*
 * Rotates the celestial sphere so that a pointing (RA, Dec) lands on longitude 0, latitude 0 and
 * the direction at a given position angle, measured from north through east, points along +y.
 * Longitude grows toward increasing RA. The forward rotation gives longitude in (-180, 180] and
 * latitude in [-90, 90]; the inverse undoes it exactly and gives RA in [0, 360). Coordinates are
 * x = RA or longitude and y = Dec or latitude in degrees; z passes through unchanged.
 */
package edu.belsavel.mosaic.util;

import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;

public class EulerRotation {

    /** Rows of the rotation matrix from the sky to the pointing frame, or its transpose. */
    private final double[][] m;
    private final boolean forward;

    /**
     * @param raDeg   RA of the pointing in degrees
     * @param decDeg  Dec of the pointing in degrees
     * @param paDeg   position angle in degrees, from north through east, that is turned onto +y
     * @param forward true for sky to pointing frame, false for the inverse
     */
    public EulerRotation(double raDeg, double decDeg, double paDeg, boolean forward) {
        this.forward = forward;
        final double ca = Math.cos(Math.toRadians(raDeg));
        final double sa = Math.sin(Math.toRadians(raDeg));
        final double cd = Math.cos(Math.toRadians(decDeg));
        final double sd = Math.sin(Math.toRadians(decDeg));
        final double cp = Math.cos(Math.toRadians(paDeg));
        final double sp = Math.sin(Math.toRadians(paDeg));
        // Turn about z by -RA, about y by Dec, then about x by PA.
        final double[][] r = {
                {cd * ca, cd * sa, sd},
                {-cp * sa + sp * sd * ca, cp * ca + sp * sd * sa, -sp * cd},
                {-sp * sa - cp * sd * ca, sp * ca - cp * sd * sa, cp * cd}
        };
        this.m = forward ? r : new double[][] {
                {r[0][0], r[1][0], r[2][0]},
                {r[0][1], r[1][1], r[2][1]},
                {r[0][2], r[1][2], r[2][2]}
        };
    }

    /**
     * Rotate one coordinate.
     *
     * @param c x = longitude, y = latitude in degrees
     * @return the rotated coordinate, z unchanged
     */
    public Coordinate transform(Coordinate c) {
        final double lon = Math.toRadians(c.x);
        final double lat = Math.toRadians(c.y);
        final double x = Math.cos(lat) * Math.cos(lon);
        final double y = Math.cos(lat) * Math.sin(lon);
        final double z = Math.sin(lat);
        final double xr = m[0][0] * x + m[0][1] * y + m[0][2] * z;
        final double yr = m[1][0] * x + m[1][1] * y + m[1][2] * z;
        final double zr = m[2][0] * x + m[2][1] * y + m[2][2] * z;
        double outLon = Math.toDegrees(Math.atan2(yr, xr));
        if (forward) {
            if (outLon <= -180.0) {
                outLon += 360.0;
            }
        } else {
            outLon = AngleUtils.normalize(outLon);
        }
        final double outLat = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, zr))));
        return new Coordinate(outLon, outLat, c.getZ());
    }

    /**
     * Rotate a list of coordinates.
     *
     * @param coords coordinates in degrees
     * @return the rotated coordinates, in the same order
     */
    public List<Coordinate> transform(List<Coordinate> coords) {
        return coords.stream().map(this::transform).toList();
    }

    /**
     * Rotate a polygon's exterior ring.
     *
     * @param geo a JTS polygon in degrees
     * @return the rotated polygon, without holes
     */
    public Polygon transform(Polygon geo) {
        Coordinate[] rotatedCoords = Arrays.stream(geo.getExteriorRing().getCoordinates())
                .map(this::transform)
                .toArray(Coordinate[]::new);
        return GeometryUtils.gf.createPolygon(rotatedCoords);
    }
}
