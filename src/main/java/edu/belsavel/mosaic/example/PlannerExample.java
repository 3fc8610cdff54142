/*
 * A short example host: it opens the planner panel in a window and hands it a region that crosses
 * RA 0. The panel itself draws the region, its tiles and the count, and fills the tile-count
 * chart. Closing the window ends the program.
 */
package edu.belsavel.mosaic.example;

import edu.belsavel.mosaic.fx.RomanRegionPlanner;
import edu.belsavel.mosaic.util.GeometryUtils;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.locationtech.jts.geom.Coordinate;

public final class PlannerExample {

  private PlannerExample() {
  }

  public static void main(String[] args) {
    Platform.startup(() -> {
      final RomanRegionPlanner planner = new RomanRegionPlanner();
      final Stage stage = new Stage();
      stage.setTitle("Region Planner");
      stage.setScene(planner.start());
      stage.setWidth(1200);
      stage.setHeight(800);
      stage.show();
      planner.setRegionTarget(GeometryUtils.findSmallerWorldPolygon(new Coordinate[] {
          new Coordinate(358, -2), new Coordinate(4, -3), new Coordinate(6, 2), new Coordinate(357, 3)
      }));
    });
  }
}
