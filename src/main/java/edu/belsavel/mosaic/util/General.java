/*
 * Constants shared across the project: the full width and height of the WFI field, about 0.8 by
 * 0.4 degrees, which the planner takes as its default tile size.
 */
package edu.belsavel.mosaic.util;

public class General {

    /** WFI field width in arcminutes. */
    public static final double WX_UNADJUSTED_ARCMIN = 48.0;
    /** WFI field height in arcminutes. */
    public static final double WY_UNADJUSTED_ARCMIN = 24.0;

    private General() {
    }
}
