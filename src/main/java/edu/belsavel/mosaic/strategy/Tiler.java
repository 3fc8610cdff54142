/*
 * Declares the one tiling operation, which takes an RA/Dec polygon, a reference point, a position
 * angle, tile sizes and an overlap and returns tile centers. A Mosaic is built on top of that
 * operation. Because tilePolygon is the only abstract method, a lambda or a class such as
 * RhumbLineTiler can supply it, and generateMosaic then works unchanged. It calls tilePolygon,
 * converts the same position angle with AngleUtils.v3paToAperture and pairs the two in a Mosaic.
 */
package edu.belsavel.mosaic.strategy;

import edu.belsavel.mosaic.util.AngleUtils;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;

/**
 * <p>Tiler defines the contract for generating a {@link Mosaic} by covering a
 * polygonal region with tiles. Implementations return a list of tile center
 * coordinates (RA/DEC degrees) that covers the polygon.</p>
 *
 * <p>Adjacent tiles are meant to overlap by the requested
 * {@code tilesOverlapDeg} amount in both the P1 and P2 directions,
 * given the supplied {@code p1Deg} and {@code p2Deg} tile dimensions.</p>
 */
@FunctionalInterface
public interface Tiler {

  /**
   * Compute a grid of tile centers that cover the provided spherical polygon.
   *
   * <h2>Inputs</h2>
   * The polygon is a JTS polygon in RA/DEC degrees. Position angle, tile
   * dimensions and the overlap are expressed in degrees.
   *
   * <h2> Outputs </h2>
   * The output is a list of tile center coordinates (RA/DEC degrees).
   *
   * @param geo                 region polygon (RA/DEC degrees)
   * @param referencePoint      reference point on the sky
   * @param paDeg               position angle in degrees
   * @param p1Deg               tile extent in the P1 direction, in degrees
   * @param p2Deg               tile extent in the P2 direction, in degrees
   * @param tilesOverlapDeg     overlap between adjacent tiles in degrees
   * @return list of tile-center coordinates covering the polygon
   */
  List<Coordinate> tilePolygon(
      Polygon geo, Coordinate referencePoint,
      double paDeg, double p1Deg, double p2Deg,
      double tilesOverlapDeg);

  /**
   * Generate a Mosaic by tiling the polygon and packaging the resulting tile
   * centers together with the computed aperture rotation.
   *
   * @param geo                region polygon (RA/DEC degrees)
   * @param referencePoint     reference point on the sky
   * @param paDeg              position angle in degrees
   * @param p1Deg              tile extent in the P1 direction, degrees
   * @param p2Deg              tile extent in the P2 direction, degrees
   * @param tilesOverlapDeg    overlap between adjacent tiles in degrees
   * @return a Mosaic representing the tiling result and aperture rotation
   */
  default Mosaic generateMosaic(
          Polygon geo,
          Coordinate referencePoint,
          double paDeg,
          double p1Deg,
          double p2Deg,
          double tilesOverlapDeg) {

    // Tiling runs first with every argument passed through unchanged; an empty tile list is still
    // wrapped into a Mosaic.
    List<Coordinate> tiles = tilePolygon(geo, referencePoint, paDeg, p1Deg, p2Deg, tilesOverlapDeg);
    // The aperture angle comes only from paDeg and not from the tiles, so it is the same for any
    // polygon tiled at that angle.
    double apertureRotation = AngleUtils.v3paToAperture(paDeg);
    return new Mosaic(tiles, apertureRotation);
  }

}
