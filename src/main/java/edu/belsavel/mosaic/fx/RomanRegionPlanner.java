/*
 * Shows a polygon region tiled by a pluggable Tiler in JavaFX, with editable tile width, height,
 * overlap and aperture PA, a zoomable and scrollable canvas drawing, and a line chart of tile
 * count against every whole-degree PA. Host code calls start() to get the Scene, then
 * setRegionTarget to supply a polygon. Property listeners send each parameter change through
 * planAndDisplay, which renders at once and, when tile size, overlap or region changed, cancels
 * and restarts a background chart task. That task computes 360 per-angle tile counts on virtual
 * threads and posts the results to the FX thread. There a generation counter and the
 * currentTileCountTask reference, guarded by taskLock, discard callbacks from tasks that have been
 * replaced.
 */
package edu.belsavel.mosaic.fx;

import edu.belsavel.mosaic.render.MosaicRenderer;
import edu.belsavel.mosaic.strategy.Mosaic;
import edu.belsavel.mosaic.strategy.RhumbLineTiler;
import edu.belsavel.mosaic.strategy.Tiler;
import edu.belsavel.mosaic.util.AngleUtils;
import edu.belsavel.mosaic.util.General;
import edu.belsavel.mosaic.util.GeometryUtils;

import java.util.Arrays;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.DoubleStream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.converter.NumberStringConverter;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;

/**
 * Must be driven through start() rather than Application.launch, because start(Stage) builds
 * nothing; fields are wired together in commonInitialization and laid out in
 * finalizeInitialization.
 */
public class RomanRegionPlanner extends Application {

  public static final String APERTURE_PA = "Aperture PA";
  private static final Logger LOGGER = Logger.getLogger(RomanRegionPlanner.class.getName());
  /*
   * A tiling algorithm is injected here.
   */
  private final Tiler tiler = new RhumbLineTiler();
  /**
   * Lower bound applied by getTileWidthArcmin and getTileHeightArcmin, so a smaller property value
   * never reaches the tiler or renderer.
   */
  public static final double MinTileSizeArcmin = 20.0;
  /**
   * Left and right padding of the control grid, in pixels.
   */
  private static final double PAD = 20.0;

  public static final double DefaultTileWidthArcmin = General.WX_UNADJUSTED_ARCMIN;
  public static final double DefaultTileHeightArcmin = General.WY_UNADJUSTED_ARCMIN;
  public static final double DefaultOverlapArcmin = 0;
  public static final double DefaultPlanningOrientationDegrees = 0.0;
  static final double MinPlanningOrientationDegrees = 0.0;
  static final double MaxPlanningOrientationDegrees = 360.0;

  /**
   * Zoom slider range; a zoom of 1.0 fits the region and its tiles to the viewport, and other
   * values scale that fit.
   */
  private static final double MinZoom = 0.20;
  private static final double MaxZoom = 5.0;
  private static final int TileSizeTextBoxColumns =
      7;  // room enough for "1234.56" and a little bit of padding
  /**
   * Shows tile sizes with one decimal; the overlap and PA fields use a default
   * NumberStringConverter instead.
   */
  private static final NumberStringConverter TileSizeConverter = new NumberStringConverter("#0.0");

  /*
  * For the chart, keep up the task reference here so we can cancel if actual parameter changes.
  */
  private Task<XYChart.Series<Number, Number>> currentTileCountTask = null;
  /**
   * Guards currentTileCountTask, which is read and written from both the FX thread and callers of
   * cancelAndRestartTileCountChart.
   */
  private final Object taskLock = new Object(); // Synchronize task operations

  /*
  * Generation counter for task completion callbacks. When a task is cancelled, its callbacks may
  * still run,
  * but we can ensure that only callbacks from the most recent task are processed.
  */
  private final AtomicInteger taskGeneration = new AtomicInteger(0);

  /**
   * Changes to these three size properties restart the chart, because tile count depends on them;
   * a PA change only re-renders.
   */
  final DoubleProperty tileWidthValueArcmin = new SimpleDoubleProperty(DefaultTileWidthArcmin);
  final DoubleProperty tileHeightValueArcmin = new SimpleDoubleProperty(DefaultTileHeightArcmin);
  final DoubleProperty overlapValueArcmin = new SimpleDoubleProperty(DefaultOverlapArcmin);
  final DoubleProperty planningOrientationValue =
      new SimpleDoubleProperty(DefaultPlanningOrientationDegrees);

  final ScrollPane scrollPane = new ScrollPane();
  final TextField tileWidthTextArcmin = new TextField();
  final TextField tileHeightTextArcmin = new TextField();
  final TextField overlapTextArcmin = new TextField();
  final Slider planningOrientationDegrees =
      getSlider(MinPlanningOrientationDegrees, MaxPlanningOrientationDegrees);
  final TextField planningOrientationDegreesText = new TextField();
  /**
   * Starts as an empty polygon, so render clears the canvas and getMosaic returns Mosaic.EMPTY
   * until setRegionTarget supplies a real one.
   */
  Polygon regionTarget = GeometryUtils.gf.createPolygon();
  final Group fxMosaic = new Group();

  final Text tileCount = new Text("Tiles: ");
  final Slider zoom = getSlider(MinZoom, MaxZoom);

  final NumberAxis tileOrientAxis =
      new NumberAxis(APERTURE_PA, MinPlanningOrientationDegrees, MaxPlanningOrientationDegrees, 45);
  /**
   * Initial range of 100 to 300 with ticks every 5; each successful chart task resets the bounds
   * to fit its counts.
   */
  final NumberAxis tileCountAxis = new NumberAxis("Tile Count", 100, 300, 5);
  final LineChart<Number, Number> tileCountChart = new LineChart<>(tileOrientAxis, tileCountAxis);

  final ProgressBar progressBar = new ProgressBar();


  /**
   * commonInitialization must run first so that listeners, bindings and the scroll pane content
   * exist before the layout places them.
   */
  public Scene start() {
    commonInitialization();
    tileCountChart.setMaxSize(350.0, 200.0);
    // A 180 degree rotation flips both screen axes of the whole drawing.
    fxMosaic.setRotate(180.0); // RightHandCoordinateSystem
    progressBar.setVisible(false); // Initially hidden
    progressBar.managedProperty().bind(progressBar.visibleProperty()); // Remove from layout when hidden
    progressBar.setMaxWidth(Double.MAX_VALUE); // Stretch horizontally
    final Pane pane = finalizeInitialization(tileCountChart, progressBar);
    return new Scene(pane);
  }

  /**
   * Binds each text field two-way to its DoubleProperty, so typed text, the setters and the
   * property stay in step; the PA slider, text field and property form a three-way binding.
   */
  final void commonInitialization() {
    // Subscribe to tile size and overlap changes;
    // each triggers a restart of the tile count chart.
    ChangeListener tileSizeListener = (observable, oldValue, newValue) -> {
      // Restarts the chart here and passes false below so a size change does not start the chart
      // task twice.
      cancelAndRestartTileCountChart();
      planAndDisplay(false);
    };
    tileWidthValueArcmin.addListener(tileSizeListener);
    tileWidthTextArcmin.textProperty()
        .bindBidirectional(tileWidthValueArcmin, TileSizeConverter);
    tileWidthTextArcmin.setPrefColumnCount(TileSizeTextBoxColumns);

    tileHeightValueArcmin.addListener(tileSizeListener);
    tileHeightTextArcmin.textProperty()
        .bindBidirectional(tileHeightValueArcmin, TileSizeConverter);
    tileHeightTextArcmin.setPrefColumnCount(TileSizeTextBoxColumns);

    overlapValueArcmin.addListener(tileSizeListener);
    overlapTextArcmin.textProperty()
        .bindBidirectional(overlapValueArcmin, new NumberStringConverter());

    // PA changes skip the chart restart because the chart already covers every whole-degree PA.
    planningOrientationValue
        .addListener((observable, oldValue, newValue) -> planAndDisplay(false));
    planningOrientationDegrees.valueProperty().bindBidirectional(planningOrientationValue);
    planningOrientationDegreesText.textProperty()
        .bindBidirectional(planningOrientationValue, new NumberStringConverter());

    tileCountChart.setCreateSymbols(false); // No plot symbols for data points
    tileCountChart.setLegendVisible(false); // No legend needed
    final StackPane pane = new StackPane(fxMosaic);
    scrollPane.setContent(pane); // Put the Group into a Scroll pane
    scrollPane.setPannable(true); // Enable drag to pan
    scrollPane.setFitToWidth(false); // Do not fit within width of scroll pane
    scrollPane.setFitToHeight(false); // Do not fit within height off scroll pane
    scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
    scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
    // Zoom, scroll position and viewport size all feed render, which rebuilds the canvas size and
    // scale from scratch each time.
    zoom.valueProperty().addListener((observable, oldValue, newValue) -> render());
    scrollPane.hvalueProperty().addListener((observable, oldValue, newValue) -> render());
    scrollPane.vvalueProperty().addListener((observable, oldValue, newValue) -> render());

    // Initialize zoom
    zoom.setValue(1.0);

    // Re-render whenever the viewport size changes (e.g., user resizes the window)
    scrollPane.viewportBoundsProperty().addListener(
        (obs, oldB, newB) -> render()
    );

    // Deferred with runLater so the first render comes after the current FX work, by which point
    // the scene may have laid out the viewport.
    Platform.runLater(this::render); // Initial Mosaic render
  }

  /**
   * Accepts any number of nodes, so callers can stack extra charts or the progress bar under the
   * controls.
   */
  final Pane finalizeInitialization(Node... chart) {
    // Create VBox for controls and chart (stacked vertically)
    final VBox vbox = new VBox();
    vbox.getChildren().addAll(getControls()); // Region frame & controls
    vbox.getChildren().addAll(chart); // Charts underneath controls
    final BorderPane pane = new BorderPane();
    pane.setLeft(vbox); // Controls on left
    pane.setCenter(scrollPane); // Mosaic on rest
    return pane;
  }

  /**
   * Uses the minimum as the initial value, so the zoom slider starts at 0.2 until
   * commonInitialization sets it to 1.0.
   */
  public static Slider getSlider(double minimum, double maximum) {
    return getSlider(minimum, maximum, minimum);
  }

  public static Slider getSlider(double minimum, double maximum, double value) {
    // Rejects an initial value outside the range with IllegalArgumentException; for example
    // getSlider(0, 360, 400) throws.
    if ((value < minimum) || (value > maximum)) {
      final String s =
          String.format("Slider value must be between %.2f and %.2f. Was: %.2f", minimum, maximum,
              value);
      throw new IllegalArgumentException(s);
    }
    final Slider slider = new Slider(minimum, maximum, value);
    slider.setShowTickLabels(true);
    slider.setShowTickMarks(true);
    return slider;
  }

  /**
   * Lays the controls out in three columns: label, field and unit or slider. Width and height
   * fields are disabled, so those values change only through the public setters.
   */
  GridPane getControls() {
    final GridPane gridPane = new GridPane();
    gridPane.add(new Text("Segment Width:"), 0, 0);
    gridPane.add(tileWidthTextArcmin, 1, 0);
    tileWidthTextArcmin.setDisable(true);
    gridPane.add(new Text("arcmin"), 2, 0);
    gridPane.add(new Text("Segment Height:"), 0, 1);
    gridPane.add(tileHeightTextArcmin, 1, 1);
    tileHeightTextArcmin.setDisable(true);
    gridPane.add(new Text("arcmin"), 2, 1);
    gridPane.add(new Text("Segment Overlap:"), 0, 2);
    gridPane.add(overlapTextArcmin, 1, 2);
    gridPane.add(new Text("arcmin"), 2, 2);
    gridPane.add(new Text(APERTURE_PA), 0, 3);
    gridPane.add(planningOrientationDegreesText, 1, 3);
    gridPane.add(planningOrientationDegrees, 2, 3);
    gridPane.add(new Text("Zoom:"), 0, 4);
    // Zoom slider spans columns 1 and 2.
    gridPane.add(zoom, 1, 4, 2, 1);
    gridPane.add(new Text("Tile Count:"), 0, 5);
    gridPane.add(tileCount, 1, 5);
    gridPane.setPadding(new Insets(2, PAD, 2, PAD));
    gridPane.setHgap(2);
    gridPane.setVgap(2);

    // Define column constraints
    final ColumnConstraints col1 = new ColumnConstraints(120);  // Label column
    final ColumnConstraints col2 = new ColumnConstraints(50);   // Text field column
    final ColumnConstraints col3 = new ColumnConstraints(130);  // Slider column
    gridPane.getColumnConstraints().addAll(col1, col2, col3);

    return gridPane;
  }

  public DoubleProperty tileWidthPropertyArcmin() {
    return tileWidthValueArcmin;
  }

  public void setTileWidthArcmin(double arcmin) {
    tileWidthValueArcmin.setValue(arcmin);
  }

  /**
   * Example: a stored width of 12 arcmin returns 20.
   */
  double getTileWidthArcmin() {
    // enforce the minimum tile size, though it should be enforced in the UI
    return Math.max(tileWidthValueArcmin.getValue(), MinTileSizeArcmin);
  }

  double getTileWidthDegrees() {
    return AngleUtils.arcminToDegrees(getTileWidthArcmin());
  }

  public DoubleProperty tileHeightPropertyArcmin() {
    return tileHeightValueArcmin;
  }

  public void setTileHeightArcmin(double arcmin) {
    tileHeightValueArcmin.setValue(arcmin);
  }

  double getTileHeightArcmin() {
    // enforce the minimum tile size, though it should be enforced in the UI
    return Math.max(tileHeightValueArcmin.getValue(), MinTileSizeArcmin);
  }

  double getTileHeightDegrees() {
    return AngleUtils.arcminToDegrees(getTileHeightArcmin());
  }

  public DoubleProperty overlapPropertyArcmin() {
    return overlapValueArcmin;
  }

  public void setOverlapArcmin(double arcmin) {
    overlapValueArcmin.setValue(arcmin);
  }

  /**
   * Caps overlap at half the smaller clamped tile side. Example: overlap 30, width 20, height 40
   * gives min(30, 10, 20) = 10 arcmin.
   */
  double getOverlapArcmin() {
    final double overlapArcmin = overlapValueArcmin.getValue();
    final double widthBound = getTileWidthArcmin() / 2;
    final double heightBound = getTileHeightArcmin() / 2;
    return DoubleStream.of(overlapArcmin, widthBound, heightBound).min().getAsDouble();
  }

  double getOverlapDegrees() {
    // Uses the unnormalized conversion, unlike the tile-size getters.
    return AngleUtils.arcminToUnnormalizedDegrees(getOverlapArcmin());
  }

  public DoubleProperty planningOrientationPropertyDegrees() {
    return planningOrientationValue;
  }

  /**
   * Takes whole degrees; the property itself holds doubles set by the slider or text field.
   */
  public void setPlanningOrientationDegrees(int degrees) {
    planningOrientationValue.setValue(degrees);
  }

  /**
   * Converts the aperture PA in the property to the V3 PA that the tiler and renderer expect.
   */
  public double getV3OrientDegrees() {
    return AngleUtils.apertureToV3pa(planningOrientationValue.doubleValue());
  }

  Tiler getTiler() {
    return tiler;
  }

  /*
   * Must override for Application.launch to run; do nothing here, though.
   */
  @Override
  public void start(Stage stage) {
  }

  /**
   * Copies the polygon so later changes by the caller do not affect rendering or the chart, then
   * restarts the chart, since a new region changes every count.
   */
  public void setRegionTarget(Polygon regionTarget) {
    this.regionTarget = (Polygon) regionTarget.copy(); // Take our own copy for exclusive access
    planAndDisplay(true);
  }

  /*
  * Cancel any currently running tile count task and restart it
  */
  private void cancelAndRestartTileCountChart() {
    // The lock is re-entered inside updateTileCountChart, which Java allows because monitors are
    // reentrant.
    synchronized (taskLock) {
      // Cancel any existing task
      if (currentTileCountTask != null) {
        // Cancelling only marks the old task; its pending callbacks are then ignored because the
        // generation counter moves on in updateTileCountChart.
        currentTileCountTask.cancel();
      }
      updateTileCountChart();
    }
  }

  /*
  * Unify steps to do whenever the model changes. Some, like rendering, should always be done. In
  * contrast,
  * restarting the tile count chart should only be done if its relevant parameters have changed. For
  * example,
  * changing the planning angle does not change tile count, so that chart need not be restarted.
  */
  private void planAndDisplay(boolean restartChart) {
    // Rendering runs before any chart restart, so the drawing is updated even while counts are
    // still being computed.
    render();
    if (restartChart) {
      cancelAndRestartTileCountChart();
    }
  }

  /**
   * Returns Mosaic.EMPTY when the region is empty or lower than two-dimensional, or when a tile
   * side minus the overlap leaves no positive step. Otherwise it tiles around the region centroid
   * at the current V3 PA.
   */
  public Mosaic getMosaic() {
    final double tileWidthDegrees = getTileWidthDegrees();
    final double tileHeightDegrees = getTileHeightDegrees();
    final double overlapDegrees = getOverlapDegrees();
    if (regionTarget.isEmpty()
        || regionTarget.getDimension() < 2
        || (tileWidthDegrees - overlapDegrees <= 0)
        || (tileHeightDegrees - overlapDegrees <= 0)) {
      return Mosaic.EMPTY;
    } else {
      final Coordinate coord = regionTarget.getCentroid().getCoordinate();
      final double v3Orient = getV3OrientDegrees();
      return getTiler()
          .generateMosaic(regionTarget, coord, v3Orient, tileWidthDegrees, tileHeightDegrees,
              overlapDegrees);
    }
  }

  /*
   * Render regionTarget, segment tiles, and any other decorations onto the canvas
   */
  void render() {
    // With no usable region, the existing canvas is cleared to transparent and the count reads 0;
    // no mosaic is computed.
    if ((regionTarget == null)
        || regionTarget.isEmpty()
        || (regionTarget.getDimension() < 2)) {
      final Canvas canvas = ensureCanvas(fxMosaic);
      final GraphicsContext gc = canvas.getGraphicsContext2D();
      gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
      tileCount.setText("0");
      return;
    }
    final Coordinate coord = regionTarget.getCentroid().getCoordinate();
    final double v3Orient = getV3OrientDegrees();
    // getMosaic repeats the centroid and orientation lookups on its own; coord and v3Orient here
    // feed the projection below.
    final List<Coordinate> tileCoords = getMosaic().tileCenters();  // Mosaic tile centers
    final double tileWx = getTileWidthArcmin();
    final double tileWy = getTileHeightArcmin();

    final List<MosaicRenderer.Tile> tiles = tileCoords.stream()
        .map(c -> new MosaicRenderer.Tile(c.x, c.y, tileWx, tileWy))
        .toList();

    // Use current viewport bounds
    final Bounds view = scrollPane.getViewportBounds();
    // A floor of 1 pixel keeps the sizes positive when the viewport has not been laid out yet and
    // reports zero.
    final double viewW = Math.max(1, view.getWidth());
    final double viewH = Math.max(1, view.getHeight());

    // Match autoscale by multiplying with zoom
    final double z = zoom.getValue();
    final double mosaicViewW = viewW * z;  // Multiply by zoom for autoscale match
    final double mosaicViewH = viewH * z;

    // Canvas size = max(content, viewport)
    final double canvasW = Math.max(viewW, mosaicViewW);
    final double canvasH = Math.max(viewH, mosaicViewH);

    // Ensure single Canvas and size it
    final Canvas canvas = ensureCanvas(fxMosaic);
    canvas.setWidth(canvasW);
    canvas.setHeight(canvasH);

    // Make sure scrollpane knows preferred size (helps with scrolling)
    ((Pane) fxMosaic.getParent()).setPrefSize(canvasW, canvasH);

    final GraphicsContext gc = canvas.getGraphicsContext2D();
    // Clear background
    gc.setFill(Color.WHITE);
    gc.fillRect(0, 0, canvasW, canvasH);

    // Project data into screen coords
    final MosaicRenderer.ProjectedData pd =
        MosaicRenderer.projectData(regionTarget, tiles, coord, v3Orient);

    // Bounds of the scene (region + tiles)
    final Rectangle2D scene = MosaicRenderer.computeBounds(pd.regionXY(), pd.tilePolysXY());
    // Degenerate projected bounds would make the fit below divide by zero, so only the count is
    // updated and the canvas stays plain white.
    if (scene.getWidth() <= 0 || scene.getHeight() <= 0) {
      tileCount.setText(Integer.toString(tileCoords.size()));
      return;
    }

    // Fixed padding (20 pixels)
    final double pad = 20.0;

    final double availW = viewW - 2 * pad;
    final double availH = viewH - 2 * pad;

    // Picks the smaller axis ratio so the whole scene fits. Example: viewport 800x600 leaves
    // 760x560; a scene 2 wide and 1 high gives min(380, 560) = 380, and zoom 1.5 makes scale 570.
    final double fit = Math.min(availW / scene.getWidth(), availH / scene.getHeight());
    final double scale = fit * zoom.getValue();

    // Center in canvas
    final double mosaicW = scale * scene.getWidth();
    final double mosaicH = scale * scene.getHeight();
    // Centers the scaled scene in the canvas and shifts its minimum corner to the origin.
    // Continuing the example, canvas 1200 wide and mosaic 1140 wide give offsetX = 30 - 570 *
    // minX.
    final double offsetX = (canvasW - mosaicW) * 0.5 - scale * scene.getMinX();
    final double offsetY = (canvasH - mosaicH) * 0.5 - scale * scene.getMinY();

    MosaicRenderer.draw(gc, pd, scale, offsetX, offsetY);
    tileCount.setText(Integer.toString(tileCoords.size()));

  }

  /*
   * Here in JavaFX it's a lot more awkward to lazily add a Canvas just when we need it
   * inside
   * our Group, hence this helper method that looks up the existing Canvas child, or adds and
   * returns
   * a new one as needed.
   */
  private static Canvas ensureCanvas(Group parent) {
    // Reuses the first Canvas child if there is one, so repeated renders draw on one canvas
    // instead of stacking new ones.
    return parent.getChildren().stream()
        .filter(Canvas.class::isInstance)
        .map(Canvas.class::cast)
        .findFirst()
        .orElseGet(() -> {
          final Canvas c = new Canvas();
          parent.getChildren().add(c);
          return c;
        });
  }

  /**
   * Perform asynchronous tile count calculations and update the chart.
   */
  private void updateTileCountChart() {
    // Read before the lock; getSeriesTask also reads regionTarget directly.
    final boolean targetDefined = (regionTarget != null) && !regionTarget.isEmpty();

    // Increment generation counter
    final int generation = taskGeneration.incrementAndGet();

    synchronized (taskLock) {
      // Create the new task
      final Task<XYChart.Series<Number, Number>> task = getSeriesTask(targetDefined);
      // Replaces the reference without cancelling; cancelAndRestartTileCountChart is what cancels
      // the previous task first.
      currentTileCountTask = task;

      // Set up UI updates on JavaFX thread
      Platform.runLater(() -> {
        if (generation != taskGeneration.get() || task != currentTileCountTask) {
          return;
        }
        tileCountChart.getData().clear();
        progressBar.progressProperty().unbind();
        progressBar.setProgress(0);
        progressBar.setVisible(true);
        progressBar.progressProperty().bind(task.progressProperty());
      });

      // Handle success
      task.setOnSucceeded(e -> {
        // Each handler reposts its work with runLater and repeats the generation and identity
        // check, so a superseded task cannot overwrite the chart or hide a newer task's progress
        // bar.
        Platform.runLater(() -> {
          // Only process if this is still the most recent generation
          if (generation != taskGeneration.get() || task != currentTileCountTask) {
            return;
          }
          synchronized (taskLock) {
            final XYChart.Series<Number, Number> series = task.getValue();
            if (series != null) {
              tileCountChart.getData().setAll(List.of(series));
              final IntSummaryStatistics stats =
                  series
                      .getData()
                      .stream()
                      .map(XYChart.Data::getYValue)
                      .mapToInt(Number::intValue)
                      .summaryStatistics();
              // Rounds the axis out to multiples of 5 with a margin. Example: counts from 137 to
              // 152 give lower floorDiv(136, 5) * 5 = 135 and upper floorDiv(153, 5) * 5 + 5 =
              // 155.
              tileCountAxis.setLowerBound(Math.floorDiv(stats.getMin() - 1, 5) * 5);
              tileCountAxis.setUpperBound((Math.floorDiv(stats.getMax() + 1, 5) * 5) + 5);
              LOGGER.log(Level.INFO, "Tile count calculation completed successfully");
            } else {
              // Series is null - task was cancelled or failed
              LOGGER.log(Level.INFO, "Tile count calculation completed but returned null (cancelled)");
            }
            // Clear this task's reference
            if (currentTileCountTask == task) {
              currentTileCountTask = null;
            }
          }
          progressBar.progressProperty().unbind();
          progressBar.setVisible(false);
        });
      });

      // Handle failure
      task.setOnFailed(e -> {
        Platform.runLater(() -> {
          // Only process if this is still the most recent generation
          if (generation != taskGeneration.get() || task != currentTileCountTask) {
            return;
          }
          synchronized (taskLock) {
            final Throwable ex = task.getException();
            if (ex != null) {
              LOGGER.log(Level.SEVERE, "Tile count calculation failed", ex);
            }
            // Clear this task's reference
            if (currentTileCountTask == task) {
              currentTileCountTask = null;
            }
          }
          progressBar.progressProperty().unbind();
          progressBar.setVisible(false);
        });
      });

      // Handle cancellation
      task.setOnCancelled(e -> {
        Platform.runLater(() -> {
          // Only process if this is still the most recent generation
          if (generation != taskGeneration.get() || task != currentTileCountTask) {
            return;
          }
          LOGGER.log(Level.INFO, "Tile count calculation was cancelled");
          synchronized (taskLock) {
            // Clear this task's reference
            if (currentTileCountTask == task) {
              currentTileCountTask = null;
            }
          }
          progressBar.progressProperty().unbind();
          progressBar.setVisible(false);
        });
      });

      // Start the task on a virtual thread
      Thread.ofVirtual()
          .name("tile-count-task-" + System.currentTimeMillis())
          .start(task);
    }
  }

  /**
   * Reads the parameters once, at creation, so the background computation uses one consistent
   * snapshot even if the controls change while it runs.
   */
  private Task<XYChart.Series<Number, Number>> getSeriesTask(boolean targetDefined) {
    // Capture parameters as final variables to avoid thread safety issues
    final Coordinate referencePosition =
        targetDefined ? regionTarget.getCentroid().getCoordinate() : GeometryUtils.EMPTY_COORDINATE;
    final double tileWidthDegrees = getTileWidthDegrees();
    final double tileHeightDegrees = getTileHeightDegrees();
    final double overlapDegrees = getOverlapDegrees();

    // Create the task using typical JavaFX Task pattern
    final Task<XYChart.Series<Number, Number>> task =
        new Task<>() {
          // Kept as a field so the finally block can shut down the per-angle executor whether the
          // loop ends normally, by cancellation or by interruption.
          private ExecutorService exec = null;

          @Override
          protected XYChart.Series<Number, Number> call() {
            final XYChart.Series<Number, Number> series = new XYChart.Series<>();
            // One slot per whole degree, indexed by angle, because results arrive in completion
            // order, not in angle order.
            final XYChart.Data<Number, Number>[] chartData =
                (XYChart.Data<Number, Number>[]) new XYChart.Data[360];

            updateProgress(0, 360);

            boolean interrupted = false;

            try {
              // Use virtual threads for tile count calculations
              exec = Executors.newVirtualThreadPerTaskExecutor();
              final ExecutorCompletionService<XYChart.Data<Number, Number>> ecs =
                  createTileCountTaskSubmissionService(exec, targetDefined, referencePosition,
                      tileWidthDegrees, tileHeightDegrees, overlapDegrees);

              // Take tasks as they complete
              for (int i = 0; i < 360; i++) {
                // Check for cancellation before attempting to get result
                if (isCancelled()) {
                  interrupted = true;
                  break;
                }

                try {
                  final Future<XYChart.Data<Number, Number>> datum = ecs.take();
                  if (datum != null) {
                    final XYChart.Data<Number, Number> result = datum.get();
                    // The x value carries the angle, so each result goes back into its own slot
                    // whatever order it finished in.
                    chartData[result.getXValue().intValue()] = result;
                    updateProgress(i + 1, 360);
                  }
                } catch (InterruptedException ie) {
                  // Restores the interrupt flag before leaving the loop; interrupted stays false
                  // here, so the final check relies on isCancelled.
                  Thread.currentThread().interrupt();
                  LOGGER.log(Level.INFO, "Task interrupted at progress " + i + "/360");
                  break;
                } catch (ExecutionException ee) {
                  // Log but continue with other tasks
                  LOGGER.log(Level.WARNING, "Task failed for one angle: " + ee.getMessage());
                  // A failed angle still advances progress so the bar can reach 360, and its slot
                  // is left null and out of the series.
                  updateProgress(i + 1, 360);
                }
              }
            } finally {
              if (exec != null) {
                // Shutdown executor
                if (interrupted || isCancelled()) {
                  // shutdownNow interrupts the per-angle workers that are still running after
                  // cancellation; a normal shutdown lets them finish.
                  exec.shutdownNow();
                } else {
                  // Normal shutdown allows pending tasks to complete
                  exec.shutdown();
                }
                try {
                  // Waits at most 5 seconds for the workers and logs a warning if they are still
                  // running.
                  if (!exec.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOGGER.log(Level.WARNING, "Executor did not terminate cleanly");
                  }
                } catch (InterruptedException ex) {
                  Thread.currentThread().interrupt();
                }
              }
            }

            // Final cancellation check
            if (interrupted || isCancelled()) {
              // A null value tells the success handler that no series should be shown.
              return null;
            }

            series.getData().setAll(Arrays.stream(chartData).filter(Objects::nonNull).toList());
            LOGGER.log(Level.INFO,
                String.format("Completed with %d results", series.getData().size()));
            return series;
          }
        };

    return task;
  }

  /**
   * Create the futures for each task and dole out the work.
   */
  private ExecutorCompletionService<XYChart.Data<Number, Number>> createTileCountTaskSubmissionService(
      ExecutorService executor, boolean targetDefined, Coordinate referencePosition,
      double tileWidthDegrees, double tileHeightDegrees, double overlapDegrees) {
    final ExecutorCompletionService<XYChart.Data<Number, Number>> ecs =
        new ExecutorCompletionService<>(executor);
    // Submits one job per whole-degree aperture PA from 0 to 359; the caller takes all 360
    // results, so the two loop bounds must match.
    for (int angle = 0; angle < 360; angle++) {
      // Copied to a variable that is effectively final so the lambda can capture it.
      final int arrayIndex = angle;
      ecs.submit(
          () -> {
            final int tileCount;
            if (targetDefined) {
              // Converts each aperture angle to V3 PA, the same conversion render uses through
              // getV3OrientDegrees, so the chart matches the drawn mosaic.
              final double v3OrientDegrees = AngleUtils.apertureToV3pa(arrayIndex);
              tileCount =
                  getTiler()
                      .tilePolygon(regionTarget, referencePosition, v3OrientDegrees, tileWidthDegrees,
                          tileHeightDegrees, overlapDegrees).size();
            } else {
              // With no region every angle counts 0, which gives a flat chart.
              tileCount = 0;
            }
            return new XYChart.Data<>(arrayIndex, tileCount);
          });
    }
    return ecs;
  }
}
