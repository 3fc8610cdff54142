/*
 * Chooses which candidate tile centers to keep when covering a polygon with p1 by p2 rectangles,
 * all in one flat frame. RhumbLineTiler hands its grid of candidates to an implementation.
 */
package edu.belsavel.mosaic.pruner;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;

public interface TilePruner {

  /**
   * @param polygon     region to cover
   * @param p1Deg       tile extent along x
   * @param p2Deg       tile extent along y
   * @param candidates  candidate tile centers
   * @return the centers kept
   */
  PruneResult prune(Polygon polygon, double p1Deg, double p2Deg, List<Coordinate> candidates);
}
