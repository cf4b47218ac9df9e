package com.zalnolin.acog.indicateddeliveries.controls;

/**
 * Listener of IDCustomRelativeLayout's side moves (the layout keeps none: setOnMoveSidesListener ignores it).
 */
public interface iOnMoveSidesListener {
}
