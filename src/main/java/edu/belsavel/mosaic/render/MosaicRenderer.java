/*
 * Turns a sky region and a list of tiles into flat view-plane polygons and paints them on a JavaFX
 * canvas. projectData maps every RA/Dec point through a forward Euler rotation built from the
 * pointing and roll, then a 60 degree in-plane turn, and packs the results into a ProjectedData
 * record. computeBounds takes the two lists from that record and returns their combined box, from
 * which a caller can choose a scale and offset. draw then maps each vertex to canvas units with
 * that scale and offset, and fills and strokes the region first and the tiles on top of it.
 */
package edu.belsavel.mosaic.render;

import edu.belsavel.mosaic.util.AngleUtils;
import edu.belsavel.mosaic.util.EulerRotation;
import edu.belsavel.mosaic.util.GeometryUtils;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javafx.geometry.Rectangle2D;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;

/**
 * Provides static utility methods for projecting astronomical sky data (RA/DEC)
 * into a 2D view, as well as for computing drawing bounds and rendering the
 * projected data onto a JavaFX {@link GraphicsContext}.
 * <p>
 * This class supports projection of a polygonal region and a set of tiles
 * (rectangles) onto a 2D plane using an Euler rotation followed by a 60 degree
 * in-plane rotation. It also provides routines to compute plot bounds and draw
 * filled and stroked polygons with JavaFX.
 * </p>
 */
public final class MosaicRenderer {

    /**
     * A tile centered on the sky with its extent in arcminutes.
     *
     * @param raDeg     the RA of the tile center in degrees
     * @param decDeg    the Dec of the tile center in degrees
     * @param wxArcmin  the tile width in arcminutes
     * @param wyArcmin  the tile height in arcminutes
     */
    public record Tile(double raDeg, double decDeg, double wxArcmin, double wyArcmin) {
    }

    /**
     * Represents projected data for rendering, containing transformed region and tile polygons.
     *
     * @param regionXY     the projected region polygon vertices in the view plane
     * @param tilePolysXY  a list of projected tile polygons, each represented as a list of vertices
     */
    public record ProjectedData(List<Point2D.Double> regionXY, List<List<Point2D.Double>> tilePolysXY) {}

    /**
     * Projects the given polygonal region and tiles onto a 2D plane using an Euler rotation and a 60 degree
     * in-plane rotation.
     * <p>
     * This method applies a forward Euler rotation to transform sky coordinates (RA/Dec) into a new coordinate system,
     * then rotates the result by 60 degrees in the plane to orient the view for display. The resulting projected
     * polygon and tile geometries are returned for rendering.
     * </p>
     *
     * @param regionSky    the polygonal region to project, defined in sky coordinates (RA/Dec, degrees)
     * @param tiles        the tiles to project
     * @param vp           the reference pointing center (sky coordinates)
     * @param pa           the roll angle in degrees
     * @return a {@link ProjectedData} containing the projected polygon and tile geometries
     */
    public static ProjectedData projectData(
            Polygon regionSky,
            List<Tile> tiles,
            Coordinate vp, double pa)
    {

        // get the reference pointing
        final double raVp = vp.getX();
        final double decVp = vp.getY();

        // Both rotations share the pointing and roll and differ only in the last flag; forward
        // feeds skyToXY and inverse feeds xyToSky.
        final EulerRotation forward = new EulerRotation(raVp, decVp, pa, true);
        final EulerRotation inverse = new EulerRotation(raVp, decVp, pa, false);

        // Sky to view plane: the Euler rotation first, then the 60 degree turn; only x and y of
        // the rotated point are kept.
        final BiFunction<Double, Double, Point2D.Double> skyToXY = (raDeg, decDeg) -> {
            var rotated = forward.transform(new Coordinate(raDeg, decDeg, 1.0));
            var xy = GeometryUtils.rotate2D(new Coordinate(rotated.x, rotated.y), AngleUtils.WFI_APERTURE_TO_V3_DEG);
            return new Point2D.Double(xy.x, xy.y);

        };

        // View plane to sky: undoes skyToXY in reverse order, turning back by -60 degrees before
        // the inverse Euler rotation, because a 2D rotation by an angle followed by its negative
        // gives back the input.
        final BiFunction<Double, Double, Coordinate> xyToSky = (x, y) -> {
            var unrotated = GeometryUtils.rotate2D(new Coordinate(x, y), -AngleUtils.WFI_APERTURE_TO_V3_DEG);
            return inverse.transform(new Coordinate(unrotated.x, unrotated.y, 1.0));
        };

        // project region polygon
        var regionXY = new ArrayList<Point2D.Double>();
        // JTS returns the ring closed, so the last vertex repeats the first and regionXY ends
        // where it starts.
        for (var p :  regionSky.getCoordinates()) {
            regionXY.add(skyToXY.apply(p.x, p.y));
        }

        //  project tiles
        var tilePolysXY = new ArrayList<List<Point2D.Double>>(tiles.size());
        // Each tile yields one four-point polygon, appended in the same order as tiles, so
        // tilePolysXY.get(k) belongs to tiles.get(k).
        for (Tile tile : tiles) {
            var tileXY = skyToXY.apply(tile.raDeg(), tile.decDeg());

            // convert the width and height to degrees
            final double wxDeg = tile.wxArcmin() / 60.0;
            final double wyDeg = tile.wyArcmin() / 60.0;

            // construct a local rectangle corner coordinates
            double x0 = tileXY.x - 0.5 * wxDeg;
            double x1 = tileXY.x + 0.5 * wxDeg;
            double y0 = tileXY.y - 0.5 * wyDeg;
            double y1 = tileXY.y + 0.5 * wyDeg;

            // Corners go (x0,y0), (x1,y0), (x1,y1), (x0,y1), walking the perimeter so each pair of
            // neighbours shares an edge and the outline does not cross itself.
            double[] xs = new double[]{x0, x1, x1, x0};
            double[] ys = new double[]{y0, y0, y1, y1};

            // convert to sky coordinates and project
            var rectPts = new ArrayList<Point2D.Double>(4);
            // Each corner is taken to the sky with xyToSky and brought back with skyToXY, so the
            // stored points come out of the same projection path as the region vertices.
            for (int k = 0; k < 4; k++) {
                var sky = xyToSky.apply(xs[k], ys[k]);
                var pt = skyToXY.apply(sky.x, sky.y);
                rectPts.add(pt);
            }
            tilePolysXY.add(rectPts);
        }

        return new ProjectedData(regionXY, tilePolysXY);
    }

    /**
     * Draws the projected region and tile polygons onto a JavaFX {@link GraphicsContext},
     * applying the specified scale and offset for view fitting.
     *
     * @param g the JavaFX GraphicsContext used for drawing
     * @param data the projected data containing region and tile polygon coordinates
     * @param scale the scale factor for drawing in display units
     * @param offsetX the x-coordinate offset in display units
     * @param offsetY the y-coordinate offset in display units
     */
    public static void draw(GraphicsContext g, ProjectedData data, double scale, double offsetX, double offsetY) {

        // draw region polygon
        g.setFill(Color.web("#94a3b833"));
        g.setStroke(Color.web("#334155"));
        g.setLineWidth(1.25);
        drawPoly(g, data.regionXY(), scale, offsetX, offsetY, true);

        // draw tile polygons
        g.setFill(Color.web("#60a5fa33"));
        g.setStroke(Color.web("#2563eb"));
        g.setLineWidth(0.6);
        data.tilePolysXY().forEach(quad -> drawPoly(g, quad, scale, offsetX, offsetY, true));
    }

    /**
     * Computes the axis-aligned bounding box that encloses all given region and tile polygon points.
     *
     * @param region the region polygon points
     * @param tiles the tile polygon points
     * @return a JavaFX {@link Rectangle2D} representing the minimum and maximum (x, y) bounds
     */
    public static Rectangle2D computeBounds(
            List<Point2D.Double> region,
            List<List<Point2D.Double>> tiles
    ) {
        // The minimums start very high and the maximums very low so the first point replaces all
        // four. With both lists empty nothing replaces them and the width and height come out as
        // -2e300, so callers need at least one point.
        double xMin = 1e300, xMax = -1e300, yMin = 1e300, yMax = -1e300;

        // region coordinates
        for (var p : region) {
            xMin = Math.min(xMin, p.x);
            xMax = Math.max(xMax, p.x);
            yMin = Math.min(yMin, p.y);
            yMax = Math.max(yMax, p.y);
        }

        // tile coordinates
        for (var quad : tiles) {
            for (var p : quad) {
                xMin = Math.min(xMin, p.x);
                xMax = Math.max(xMax, p.x);
                yMin = Math.min(yMin, p.y);
                yMax = Math.max(yMax, p.y);
            }
        }
        // Rectangle2D takes the minimum corner and a size, so the width and height are the spans:
        // x from -0.3 to 0.5 gives minX -0.3 and width 0.8.
        return new Rectangle2D(xMin, yMin, xMax - xMin, yMax - yMin);
    }

    /**
     * Draws a filled and optionally stroked polygon onto a JavaFX {@link GraphicsContext},
     * applying scaling and offset for view transformation.
     *
     * @param g the JavaFX graphics context to draw on
     * @param polygon the polygon vertices to draw
     * @param scale the scale factor for view transformation
     * @param offsetX the x-coordinate offset for view transformation
     * @param offsetY the y-coordinate offset for view transformation
     * @param stroke whether to stroke the polygon outline (in addition to filling)
     */
    private static void drawPoly(
            GraphicsContext g,
            List<Point2D.Double> polygon,
            double scale,
            double offsetX,
            double offsetY,
            boolean stroke)
    {
        // Each vertex maps as offset + scale * coordinate; with scale 100 and offsetX 50, x = 0.2
        // lands at 70. The y axis is not flipped, so a larger view y appears lower on the canvas.
        int n = polygon.size();
        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            xs[i] = offsetX + scale * polygon.get(i).x;
            ys[i] = offsetY + scale * polygon.get(i).y;
        }
        // fillPolygon and strokePolygon close the outline themselves, and both read the same
        // screen arrays.
        g.fillPolygon(xs, ys, n);
        if (stroke) {
            g.strokePolygon(xs, ys, n);
        }
    }

}
