/*
 * Tests the greedy pruner's rules: the kept rectangles cover the polygon, and a candidate that
 * adds no uncovered area (a repeat, one outside, one only touching) is not kept.
 */
package edu.belsavel.mosaic.pruner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.belsavel.mosaic.util.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

class GreedyPrunerTest {

  @Test
  void keptTilesCoverThePolygonAndAddNoRedundantTile() {
    Polygon triangle = GeometryUtils.gf.createPolygon(new Coordinate[] {
        new Coordinate(0, 0), new Coordinate(3, 0), new Coordinate(0, 2), new Coordinate(0, 0)
    });
    List<Coordinate> candidates = new ArrayList<>();
    for (int i = -1; i < 4; i++) {
      for (int j = -1; j < 3; j++) {
        candidates.add(new Coordinate(i + 0.5, j + 0.5));
      }
    }
    candidates.add(new Coordinate(0.5, 0.5)); // a repeat of a kept tile

    List<Coordinate> kept =
        new GreedyPruner().prune(triangle, 1.0, 1.0, candidates).tilesSelected();

    // the cells that the triangle enters, in candidate order; cells only touching it are left out
    assertEquals(List.of(new Coordinate(0.5, 0.5), new Coordinate(0.5, 1.5),
        new Coordinate(1.5, 0.5), new Coordinate(1.5, 1.5), new Coordinate(2.5, 0.5)), kept);
    Geometry uncovered = triangle;
    for (Coordinate c : kept) {
      uncovered = uncovered.difference(
          GeometryUtils.createRectangle(c.x - 0.5, c.y - 0.5, c.x + 0.5, c.y + 0.5));
    }
    assertEquals(0.0, uncovered.getArea(), 1e-12);
  }
}
