/*
 * The tile centers that a TilePruner keeps, in the order it kept them.
 */
package edu.belsavel.mosaic.pruner;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;

/**
 * @param tilesSelected kept tile centers
 */
public record PruneResult(List<Coordinate> tilesSelected) {
}
