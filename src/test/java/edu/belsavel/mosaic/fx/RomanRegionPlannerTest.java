/*
 * Tests the planner panel as a host runs it, under a display or Xvfb: shown on a Stage with a
 * region, it draws the count of its mosaic and fills the chart with one count per aperture PA; a
 * PA or overlap change brings the new count, zoom scales the drawing, a failed angle leaves the
 * rest of the chart; and its settings rules.
 */
package edu.belsavel.mosaic.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.belsavel.mosaic.strategy.Mosaic;
import edu.belsavel.mosaic.strategy.Tiler;
import edu.belsavel.mosaic.util.AngleUtils;
import edu.belsavel.mosaic.util.GeometryUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.chart.XYChart;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each test builds the panel on the FX thread through onFx and then polls from the test thread
 * with chartCountAt, because the chart is filled later than the tile count label. A visible
 * progress bar counts as a fill still running. The tests read the panel's package-level fields
 * tileCount, tileCountChart, progressBar, fxMosaic, zoom and overlapTextArcmin, and they read them
 * only inside onFx.
 */
class RomanRegionPlannerTest {

  /**
   * Runs once before any test, so the runLater calls in onFx have a started platform to post to.
   */
  @BeforeAll
  static void startFx() {
    try {
      // The empty runnable only starts the toolkit. A second startup in the same JVM throws
      // IllegalStateException, which is swallowed so that several test classes can share the
      // platform.
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // another test class started the platform
    }
  }

  /**
   * Blocks the caller until the call has run on the FX application thread. An exception or failed
   * assertion inside the call comes back from get wrapped in ExecutionException. A stuck FX thread
   * ends in a TimeoutException after 30 seconds.
   */
  private static <T> T onFx(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    Platform.runLater(task);
    return task.get(30, TimeUnit.SECONDS);
  }

  /**
   * Expects the full series of 360 points, where index pa is taken as the aperture PA in whole
   * degrees.
   */
  private static int chartCountAt(RomanRegionPlanner planner, int pa) throws Exception {
    return chartCountAt(planner, pa, 360);
  }

  /** Waits until the chart holds a finished series of the given size and returns its PA count. */
  private static int chartCountAt(RomanRegionPlanner planner, int pa, int points)
      throws Exception {
    // The background fill gets two minutes; with a 100 ms sleep between polls, that allows roughly
    // 1200 tries.
    long deadline = System.currentTimeMillis() + 120_000;
    while (System.currentTimeMillis() < deadline) {
      Integer count = onFx(() -> {
        // Anything other than exactly one series, or a visible progress bar, means the fill is
        // unfinished; null tells the loop to poll again.
        if (planner.progressBar.isVisible() || planner.tileCountChart.getData().size() != 1) {
          return null;
        }
        XYChart.Series<Number, Number> series = planner.tileCountChart.getData().get(0);
        // A finished series must hold every expected point; the failing-angle test passes 359
        // because one angle has no count.
        assertEquals(points, series.getData().size());
        return series.getData().get(pa).getYValue().intValue();
      });
      if (count != null) {
        return count;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("the chart was not filled");
  }

  @Test
  void showsTheRegionItsCountAndTheChart() throws Exception {
    // Until a region is set, getMosaic returns the very EMPTY instance, so assertSame holds rather
    // than plain equality.
    RomanRegionPlanner planner = onFx(() -> {
      RomanRegionPlanner p = new RomanRegionPlanner();
      assertSame(Mosaic.EMPTY, p.getMosaic());
      Stage stage = new Stage();
      stage.setScene(p.start());
      stage.setWidth(800);
      stage.setHeight(600);
      stage.show();
      p.setRegionTarget(GeometryUtils.createRectangle(-1.0, -1.0, 1.5, 1.0));
      return p;
    });

    // The label is checked at once against getMosaic with no polling, while the chart value at PA
    // 0 has to wait for the fill.
    int shown = onFx(() -> Integer.parseInt(planner.tileCount.getText()));
    assertTrue(shown > 0);
    assertEquals(planner.getMosaic().tileCenters().size(), shown);
    assertEquals(shown, chartCountAt(planner, 0));

    int atPa30 = onFx(() -> {
      // Changing the orientation updates the label within the same FX call; the mosaic stores the
      // aperture angle 30, not its V3 form.
      planner.setPlanningOrientationDegrees(30);
      return Integer.parseInt(planner.tileCount.getText());
    });
    assertEquals(planner.getMosaic().tileCenters().size(), atPa30);
    assertEquals(30.0, planner.getMosaic().apertureRotation(), 1e-9);
    assertEquals(atPa30, chartCountAt(planner, 30));

    int withOverlap = onFx(() -> {
      // A 6 arcminute overlap shortens the step between tiles, so the same region needs more
      // tiles; the chart is refilled, and its point at 30 must agree.
      planner.overlapTextArcmin.setText("6");
      return Integer.parseInt(planner.tileCount.getText());
    });
    assertTrue(withOverlap > atPa30);
    assertEquals(withOverlap, chartCountAt(planner, 30));

    double[] canvasWidths = onFx(() -> {
      // The canvas is taken as the first child of fxMosaic. Both widths are read in one FX call,
      // so the resize on a zoom change must happen synchronously.
      Canvas canvas = (Canvas) planner.fxMosaic.getChildren().get(0);
      double before = canvas.getWidth();
      planner.zoom.setValue(2.0);
      return new double[] {before, canvas.getWidth()};
    });
    assertEquals(2 * canvasWidths[0], canvasWidths[1], 1e-9);
  }

  @Test
  void chartKeepsTheOtherAnglesWhenOneFails() throws Exception {
    // The tiler receives V3 angles, so aperture PA 17 is matched as 17 + 60 = 77.
    double failingV3 = AngleUtils.apertureToV3pa(17);
    RomanRegionPlanner planner = onFx(() -> {
      RomanRegionPlanner p = new RomanRegionPlanner() {
        @Override
        Tiler getTiler() {
          Tiler real = super.getTiler();
          // A lambda Tiler that passes every other angle on to the real tiler unchanged.
          return (geo, ref, pa, p1, p2, overlap) -> {
            if (Math.abs(pa - failingV3) < 1e-9) {
              throw new IllegalStateException("no tiling at this angle");
            }
            return real.tilePolygon(geo, ref, pa, p1, p2, overlap);
          };
        }
      };
      // The scene is built but never shown on a Stage, and the chart still fills.
      p.start();
      p.setRegionTarget(GeometryUtils.createRectangle(-1.0, -1.0, 1.5, 1.0));
      return p;
    });
    // The failed angle is dropped rather than stopping the fill: 359 points remain, and index 0 is
    // still PA 0 because 17 comes later.
    assertEquals(planner.getMosaic().tileCenters().size(), chartCountAt(planner, 0, 359));
  }

  @Test
  void settingsKeepTheirBounds() throws Exception {
    // getSlider refuses these arguments, where 400 lies outside 0 to 360.
    assertThrows(IllegalArgumentException.class, () -> RomanRegionPlanner.getSlider(0, 360, 400));
    onFx(() -> {
      RomanRegionPlanner planner = new RomanRegionPlanner();
      // After width 12, height 40 and overlap 30, the panel reports width 20 and overlap 10. The
      // setters therefore adjust values to the other settings rather than store them as given, and
      // these numbers pin that rule.
      planner.setTileWidthArcmin(12);
      planner.setTileHeightArcmin(40);
      planner.setOverlapArcmin(30);
      assertEquals(20.0, planner.getTileWidthArcmin());
      assertEquals(10.0, planner.getOverlapArcmin());
      return null;
    });
  }
}
