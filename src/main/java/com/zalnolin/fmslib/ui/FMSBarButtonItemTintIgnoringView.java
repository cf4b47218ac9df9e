package com.zalnolin.fmslib.ui;

/**
 * A custom view of an {@link FMSBarButtonItem} that keeps its own colours: the item does not tint it.
 */
public interface FMSBarButtonItemTintIgnoringView {
}
