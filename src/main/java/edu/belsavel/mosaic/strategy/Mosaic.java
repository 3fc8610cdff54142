/*
 * The result of a tiling: the RA/Dec tile centers and the aperture rotation in degrees that the
 * tiles share. EMPTY stands for no tiling at all.
 */
package edu.belsavel.mosaic.strategy;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;

/**
 * @param tileCenters       tile centers (RA/DEC degrees)
 * @param apertureRotation  aperture position angle in degrees
 */
public record Mosaic(List<Coordinate> tileCenters, double apertureRotation) {

  public static final Mosaic EMPTY = new Mosaic(List.of(), 0.0);
}
