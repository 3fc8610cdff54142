/*
 * Turns a sky polygon into tile centers. The polygon moves into a flat frame through a forward
 * Euler rotation and a 60 degree turn, a regular grid of candidate centers is laid over its
 * bounding box, and the TilePruner keeps a subset. Kept centers go back by -60 degrees and the
 * inverse Euler rotation.
 */
package edu.belsavel.mosaic.strategy;

import edu.belsavel.mosaic.pruner.GreedyPruner;
import edu.belsavel.mosaic.pruner.TilePruner;
import edu.belsavel.mosaic.util.AngleUtils;
import edu.belsavel.mosaic.util.EulerRotation;
import edu.belsavel.mosaic.util.GeometryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Polygon;

/**
 * RhumbLineTiler implements a regular row/column grid on a polygon:
 * <p>
 * Columns are spaced by the tile width minus the overlap, rows by the tile height minus the overlap.<br>
 * The algorithm produces a grid of candidate tile centers that cover the polygon area. <br>
 * Tiles are selected using a delegated TilePruner implementation.<br>
 */
public final class RhumbLineTiler implements Tiler {

  private final TilePruner tilePruner;
  
  public RhumbLineTiler(TilePruner tilePruner) {
    // requireNonNull fails at construction rather than at the first tiling; the pruner is the
    // tiler's only state.
    this.tilePruner = Objects.requireNonNull(tilePruner);
  }

  public RhumbLineTiler() {
    this(new GreedyPruner());
  }

  @Override
  public List<Coordinate> tilePolygon(
          Polygon polygon,
          Coordinate referencePoint,
          double paDeg, double p1Deg, double p2Deg,
          double tilesOverlapDeg) {

    // An empty or null polygon returns an empty list before the reference point is read.
    if (polygon == null || polygon.isEmpty()) {
      return List.of();
    }

    final double raRef = referencePoint.getX();  // RA in degrees
    final double decRef = referencePoint.getY();  // Dec in degrees

    // Rotate the region by PA
    EulerRotation rotForward = new EulerRotation(raRef, decRef, paDeg, true);
    var rotPolygon = rotForward.transform(polygon);

    // rotate the projected polygon by 60 degrees in the plane
    rotPolygon = GeometryUtils.rotate2D(rotPolygon, AngleUtils.WFI_APERTURE_TO_V3_DEG);
    
    // A rotated polygon that JTS reports as invalid, such as a self-crossing ring, gives no tiles
    // at all.
    if ( !rotPolygon.isValid() ) {
      return List.of();
    }

    final Envelope env = rotPolygon.getEnvelopeInternal();
    final double minX = env.getMinX(),  maxX = env.getMaxX();
    final double minY = env.getMinY(),  maxY = env.getMaxY();

    // The 1e-9 floor keeps each step positive when the overlap is as large as the tile, so the
    // divisions below stay finite.
    final double stepX = Math.max(1e-9, p1Deg - tilesOverlapDeg);
    final double stepY = Math.max(1e-9, p2Deg - tilesOverlapDeg);

    // index boundaries for grid cells
    final int i0 = (int) (minX / stepX) - 1;
    final int i1 = (int) (maxX / stepX) + 1;
    final int j0 = (int) (minY / stepY) - 1;
    final int j1 = (int) (maxY / stepY) + 1;

    // place candidate points at the center of each grid
    final List<Coordinate> candidatePoints = new ArrayList<>();
    for (int i = i0; i < i1; i++) {
      double col = (i + 0.5) * stepX;
      for (int j = j0; j < j1; j++) {
        double row = (j + 0.5) * stepY;
        candidatePoints.add(new Coordinate(col, row));
      }
    }

    // Select tiles
    final List<Coordinate> selected =
      tilePruner.prune(rotPolygon, p1Deg, p2Deg, candidatePoints).tilesSelected();

    // Rotate and transform back to sky coordinates
    List<Coordinate> tilesSkyCoords = GeometryUtils.rotate2D(selected, -AngleUtils.WFI_APERTURE_TO_V3_DEG)
            .stream()
            .filter(c -> Math.abs(c.x) < 180.0 && Math.abs(c.y) < 90.0)
            .toList();

    // Centers are turned back by -60 degrees and kept only when |x| < 180 and |y| < 90 before this
    // inverse rotation, built from the same reference point and angle as rotForward.
    EulerRotation rotBackward = new EulerRotation(raRef, decRef, paDeg, false);
    return rotBackward.transform(tilesSkyCoords);
  }
}
