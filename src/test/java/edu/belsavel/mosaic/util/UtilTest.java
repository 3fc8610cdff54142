/*
 * Tests the geometry helpers and their rules: the aperture and V3 angle conversions, the Euler
 * rotation into a pointing frame and back, the polygon that stays small across RA 0, rectangles
 * and the three rotate2D forms.
 */
package edu.belsavel.mosaic.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Polygon;

/**
 * Pure arithmetic on the utility classes, with no FX platform needed. Expected values are worked
 * by hand from the 60 degree aperture offset, the pointing frame of EulerRotation, and the
 * envelope of a region kept contiguous across RA 0. Positive rotate2D angles turn clockwise.
 */
class UtilTest {

    @Test
    void angleConversionsNormaliseExceptTheUnnormalizedOne() {
        assertEquals(60.0, AngleUtils.apertureToV3pa(0.0), 1e-12);
        // 330 + 60 = 390 wraps to 30; the reverse, 30 - 60 = -30, wraps to 330.
        assertEquals(30.0, AngleUtils.apertureToV3pa(330.0), 1e-12);
        assertEquals(330.0, AngleUtils.v3paToAperture(30.0), 1e-12);
        // -60 arcminutes is -1 degree, which normalises to 359, while the unnormalised form keeps
        // -1.
        assertEquals(359.0, AngleUtils.arcminToDegrees(-60.0), 1e-12);
        assertEquals(-1.0, AngleUtils.arcminToUnnormalizedDegrees(-60.0), 1e-12);
    }

    @Test
    void eulerRotationCentresThePointingTurnsThePaOntoYAndInvertsExactly() {
        // The pointing sits half a degree west of RA 0, so the checks cross the RA wrap.
        EulerRotation forward = new EulerRotation(359.5, 30.0, 90.0, true);
        EulerRotation inverse = new EulerRotation(359.5, 30.0, 90.0, false);
        Coordinate centre = forward.transform(new Coordinate(359.5, 30.0));
        assertEquals(0.0, centre.x, 1e-9);
        assertEquals(0.0, centre.y, 1e-9);
        // PA 90 is east, toward increasing RA: it must land on +y
        Coordinate east = forward.transform(new Coordinate(0.5, 30.0));
        assertEquals(0.0, east.x, 1e-2);
        // One degree of RA at Dec 30 spans about cos 30 = 0.866 degrees on the sky, hence the
        // window 0.8 to 0.9.
        assertTrue(east.y > 0.8 && east.y < 0.9, "east lands on +y: " + east);
        // PA 0 turns north onto +y, and east onto +x
        Coordinate eastAtPa0 = new EulerRotation(10.0, 0.0, 0.0, true)
                .transform(new Coordinate(11.0, 0.0, 1.0));
        // At the equator with PA 0, one degree of RA east lands exactly one degree along +x, and z
        // = 1.0 passes through untouched.
        assertEquals(1.0, eastAtPa0.x, 1e-9);
        assertEquals(1.0, eastAtPa0.z, 0.0);
        // The points lie on both sides of RA 0, plus one far from the pointing; each must return
        // to within 1e-9 degrees.
        for (Coordinate c : List.of(new Coordinate(0.2, 31.0), new Coordinate(358.0, 29.0),
                new Coordinate(180.0, -60.0))) {
            Coordinate back = inverse.transform(forward.transform(c));
            assertEquals(c.x, back.x, 1e-9);
            assertEquals(c.y, back.y, 1e-9);
        }
    }

    @Test
    void regionAcrossRaZeroStaysSmall() {
        Polygon p = GeometryUtils.findSmallerWorldPolygon(new Coordinate[] {
                new Coordinate(358, -2), new Coordinate(4, -3), new Coordinate(6, 2), new Coordinate(357, 3)
        });
        assertTrue(p.isValid());
        Envelope env = p.getEnvelopeInternal();
        // The vertices at RA 357 and 358 come back as -3 and -2, so the envelope spans -3 to 6
        // instead of nearly the whole circle.
        assertEquals(-3.0, env.getMinX(), 1e-12);
        assertEquals(6.0, env.getMaxX(), 1e-12);
    }

    @Test
    void rectangleAndRotations() {
        Polygon rect = GeometryUtils.createRectangle(1.0, 2.0, 4.0, 3.0);
        // Corners (1, 2) and (4, 3) make a 3 by 1 rectangle of area 3.
        assertEquals(3.0, rect.getArea(), 1e-12);
        assertEquals(new Envelope(1.0, 4.0, 2.0, 3.0), rect.getEnvelopeInternal());

        // Clockwise turn: (1, 0) by 90 degrees gives (0, -1), and by 60 degrees it gives (0.5,
        // -√3/2).
        Coordinate turned = GeometryUtils.rotate2D(new Coordinate(1.0, 0.0), 90.0);
        assertEquals(0.0, turned.x, 1e-12);
        assertEquals(-1.0, turned.y, 1e-12);
        Coordinate inList = GeometryUtils.rotate2D(List.of(new Coordinate(1.0, 0.0)), 60.0).get(0);
        assertEquals(0.5, inList.x, 1e-12);
        assertEquals(-Math.sqrt(3) / 2, inList.y, 1e-12);
        // Turning by 60 and then by -60 must restore every vertex in order within 1e-12, since
        // equalsExact compares vertex by vertex.
        Polygon back = GeometryUtils.rotate2D(GeometryUtils.rotate2D(rect, 60.0), -60.0);
        assertTrue(back.equalsExact(rect, 1e-12));
    }
}
