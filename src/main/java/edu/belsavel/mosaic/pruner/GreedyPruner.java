/*
 * Keeps candidate tiles greedily in the order given: a candidate's p1 by p2 rectangle is kept when
 * it covers a part of the polygon that the rectangles kept so far leave uncovered, larger than a
 * tiny fraction of one tile, so that rounding slivers add no tile. It holds no state, so one
 * instance may serve many threads at once.
 */
package edu.belsavel.mosaic.pruner;

import edu.belsavel.mosaic.util.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

public final class GreedyPruner implements TilePruner {

  /** Uncovered area, as a fraction of one tile, below which a candidate adds nothing. */
  private static final double AREA_TOLERANCE = 1e-9;

  @Override
  public PruneResult prune(Polygon polygon, double p1Deg, double p2Deg, List<Coordinate> candidates) {
    final double minArea = AREA_TOLERANCE * p1Deg * p2Deg;
    final List<Coordinate> kept = new ArrayList<>();
    final List<Polygon> keptRects = new ArrayList<>();
    for (Coordinate c : candidates) {
      final Polygon rect = GeometryUtils.createRectangle(
          c.x - 0.5 * p1Deg, c.y - 0.5 * p2Deg, c.x + 0.5 * p1Deg, c.y + 0.5 * p2Deg);
      if (!rect.getEnvelopeInternal().intersects(polygon.getEnvelopeInternal())) {
        continue;
      }
      // What of the polygon this tile covers, less what the neighbouring kept tiles cover
      Geometry uncovered = polygon.intersection(rect);
      for (Polygon other : keptRects) {
        if (other.getEnvelopeInternal().intersects(uncovered.getEnvelopeInternal())) {
          uncovered = uncovered.difference(other);
        }
      }
      if (uncovered.getArea() > minArea) {
        kept.add(c);
        keptRects.add(rect);
      }
    }
    return new PruneResult(kept);
  }
}
