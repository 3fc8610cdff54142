/*
 * Static angle conversions in degrees: arcminutes to degrees, either normalised into [0, 360) or
 * kept as they are, and the turn between the WFI aperture position angle and the V3 position
 * angle, which differ by the fixed 60 degree in-plane rotation of the WFI aperture.
 */
package edu.belsavel.mosaic.util;

public class AngleUtils {

    /** Turn from the WFI aperture to the V3 axis, in degrees. */
    public static final double WFI_APERTURE_TO_V3_DEG = 60.0;

    private AngleUtils() {
    }

    /**
     * Normalise an angle into [0, 360).
     *
     * @param deg angle in degrees
     * @return the same direction in [0, 360)
     */
    static double normalize(double deg) {
        final double d = deg % 360.0;
        // a tiny negative d rounds to 360 when shifted, so the shift is taken modulo 360 again
        return d < 0 ? (d + 360.0) % 360.0 : d;
    }

    /**
     * Convert arcminutes to degrees, normalised into [0, 360).
     *
     * @param arcmin angle in arcminutes
     * @return angle in degrees
     */
    public static double arcminToDegrees(double arcmin) {
        return normalize(arcminToUnnormalizedDegrees(arcmin));
    }

    /**
     * Convert arcminutes to degrees without normalising, so a negative angle stays negative.
     *
     * @param arcmin angle in arcminutes
     * @return angle in degrees
     */
    public static double arcminToUnnormalizedDegrees(double arcmin) {
        return arcmin / 60.0;
    }

    /**
     * Convert the WFI aperture position angle to the V3 position angle.
     *
     * @param apertureDeg aperture PA in degrees
     * @return V3 PA in degrees, in [0, 360)
     */
    public static double apertureToV3pa(double apertureDeg) {
        return normalize(apertureDeg + WFI_APERTURE_TO_V3_DEG);
    }

    /**
     * Convert the V3 position angle to the WFI aperture position angle.
     *
     * @param v3paDeg V3 PA in degrees
     * @return aperture PA in degrees, in [0, 360)
     */
    public static double v3paToAperture(double v3paDeg) {
        return normalize(v3paDeg - WFI_APERTURE_TO_V3_DEG);
    }
}
