/*
 * An empty interface: it declares no methods, so implementing it adds no obligations.
 */
package com.zalnolin.moblcontent.ui.controls.expandableListView;

public interface ExpandListener {
}
