/*
 * Tests projecting a region and its tiles into the view plane, their bounds, and drawing them on a
 * JavaFX canvas, which needs the FX platform (a display or Xvfb).
 */
package edu.belsavel.mosaic.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import edu.belsavel.mosaic.util.GeometryUtils;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;

/**
 * One test follows the data from sky coordinates through projectData and computeBounds to pixels
 * drawn by draw; the other checks computeBounds alone. Projection about a pointing puts that
 * pointing at the origin, in degrees. The drawing step needs the FX platform, which is started
 * once and shared with other test classes.
 */
class MosaicRendererTest {

    @Test
    void projectsRegionAndTilesAroundTheOriginAndDrawsThem() throws Exception {
        Polygon region = GeometryUtils.createRectangle(10, -0.5, 12, 0.5);
        // The tile is a centre in RA/Dec and a size of 60 by 30, which the expected 1 by 0.5
        // degree result reads as arcminutes.
        List<MosaicRenderer.Tile> tiles = List.of(new MosaicRenderer.Tile(11.0, 0.0, 60.0, 30.0));

        MosaicRenderer.ProjectedData pd =
                MosaicRenderer.projectData(region, tiles, new Coordinate(11.0, 0.0), 0.0);

        // The region's four corners come back as a closed ring, the first point repeated, so 5
        // points.
        assertEquals(5, pd.regionXY().size());
        // the tile is 1 by 0.5 degrees, centred on the pointing
        List<Point2D.Double> tile = pd.tilePolysXY().get(0);
        assertEquals(-0.5, tile.get(0).x, 1e-9);
        assertEquals(-0.25, tile.get(0).y, 1e-9);
        assertEquals(0.5, tile.get(2).x, 1e-9);
        assertEquals(0.25, tile.get(2).y, 1e-9);
        // the 2 by 1 degree region turned by 60 degrees: (1, 0.5) lands on (0.933, -0.616)
        Rectangle2D bounds = MosaicRenderer.computeBounds(pd.regionXY(), pd.tilePolysXY());
        // The width spans the turned region's extreme corners at ±0.9330, which is wider than the
        // tile's ±0.5.
        assertEquals(2 * 0.9330, bounds.getWidth(), 1e-3);
        assertEquals(-0.9330, bounds.getMinX(), 1e-3);

        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test class started the platform
        }
        CompletableFuture<WritableImage> shot = new CompletableFuture<>();
        Platform.runLater(() -> {
            Canvas canvas = new Canvas(100, 100);
            // The test expects paint at the canvas centre (50, 50), where the pointing falls, and
            // none near the corner (2, 2).
            MosaicRenderer.draw(canvas.getGraphicsContext2D(), pd, 20.0, 50.0, 50.0);
            shot.complete(canvas.snapshot(null, null));
        });
        WritableImage image = shot.get(30, TimeUnit.SECONDS);
        assertNotEquals(Color.WHITE, image.getPixelReader().getColor(50, 50));
        // The corner staying white means draw leaves a white background so far from the shapes.
        assertEquals(Color.WHITE, image.getPixelReader().getColor(2, 2));
    }

    @Test
    void boundsSpanRegionAndTiles() {
        Rectangle2D bounds = MosaicRenderer.computeBounds(
                List.of(new Point2D.Double(-0.3, 0.1), new Point2D.Double(0.2, 0.4)),
                List.of(List.of(new Point2D.Double(0.5, -0.2))));
        // Bounds are the min and max over every point of both lists: x from -0.3 to 0.5 and y from
        // -0.2 to 0.4. The height 0.6000000000000001 is 0.4 - (-0.2) in double arithmetic,
        // compared exactly.
        assertEquals(new Rectangle2D(-0.3, -0.2, 0.8, 0.6000000000000001), bounds);
    }
}
