/*
 * Tests tiling a region with RhumbLineTiler and its GreedyPruner, and generateMosaic on any Tiler:
 * the tile count of a known rectangle, the empty cases, a region across RA 0, and the aperture
 * rotation of a Mosaic.
 */
package edu.belsavel.mosaic.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.belsavel.mosaic.util.AngleUtils;
import edu.belsavel.mosaic.util.GeometryUtils;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;

/**
 * Three tests drive RhumbLineTiler through the Tiler interface, sharing one instance; the fourth
 * uses a lambda Tiler to check only generateMosaic. tilePolygon takes V3 angles, hence
 * apertureToV3pa at the call sites.
 */
class RhumbLineTilerTest {

  private final Tiler tiler = new RhumbLineTiler();

  @Test
  void tilesARectangleOnTheEquator() {
    Polygon rect = GeometryUtils.createRectangle(10, -0.5, 12, 0.5);
    Coordinate ref = rect.getCentroid().getCoordinate();

    // Centres land at 11 ± 0.5 and ±0.5, so a tile corner sits on the reference point. That gives
    // a 2 by 2 block of four tiles over the 2 by 1 degree rectangle.
    List<Coordinate> tiles = tiler.tilePolygon(rect, ref, AngleUtils.apertureToV3pa(0), 1, 1, 0);

    assertEquals(4, tiles.size());
    for (Coordinate c : tiles) {
      assertEquals(0.5, Math.abs(c.x - 11.0), 1e-3, "tile centre " + c);
      assertEquals(0.5, Math.abs(c.y), 1e-3, "tile centre " + c);
    }
    // Tiles turned 30 degrees off the rectangle's edges need more than those four.
    assertTrue(tiler.tilePolygon(rect, ref, AngleUtils.apertureToV3pa(30), 1, 1, 0).size() > 4);
  }

  @Test
  void emptyOrNullRegionGivesNoTiles() {
    // A null region, or an empty polygon, gives an empty list even with a null reference point.
    assertEquals(List.of(), tiler.tilePolygon(null, null, 0, 1, 1, 0));
    assertEquals(List.of(), tiler.tilePolygon(GeometryUtils.gf.createPolygon(), null, 0, 1, 1, 0));
  }

  @Test
  void regionAcrossRaZeroGetsTilesOnBothSides() {
    Polygon region = GeometryUtils.findSmallerWorldPolygon(new Coordinate[] {
        new Coordinate(358, -2), new Coordinate(4, -3), new Coordinate(6, 2), new Coordinate(357, 3)
    });
    // Tiles are 0.8 by 0.4 degrees with a 0.1 overlap; V3 PA 60 is aperture PA 0.
    List<Coordinate> tiles = tiler.tilePolygon(
        region, region.getCentroid().getCoordinate(), 60.0, 0.8, 0.4, 0.1);

    assertTrue(tiles.size() > 100, "tiles: " + tiles.size());
    assertTrue(tiles.stream().anyMatch(c -> c.x > 350.0));
    assertTrue(tiles.stream().anyMatch(c -> c.x < 10.0));
    // Every centre comes back in [0, 360) and near the region, never spread over the far side of
    // the sky.
    assertTrue(tiles.stream().allMatch(c -> c.x >= 0.0 && (c.x < 10.0 || c.x > 350.0)));
  }

  @Test
  void generateMosaicPairsTheTilesWithTheApertureRotation() {
    List<Coordinate> centres = List.of(new Coordinate(1, 2));
    // The lambda ignores its inputs, so generateMosaic passes the list through unchanged and only
    // converts the angle.
    Tiler fixed = (geo, ref, pa, p1, p2, overlap) -> centres;

    Mosaic mosaic = fixed.generateMosaic(null, null, 75.0, 1, 1, 0);

    assertEquals(centres, mosaic.tileCenters());
    // V3 PA 75 less the 60 degree offset gives aperture rotation 15.
    assertEquals(15.0, mosaic.apertureRotation(), 1e-12);
  }
}
