/*
 * Three content update states, each carrying a lowercase label that toString returns in place of
 * the constant name.
 */
package com.zalnolin.moblcontent.updates;

public enum MCUpdateState$UpdateContentState {
    NONE("none"),
    FULL("full"),
    INCREMENTAL("incremental");

    public final String text;

    MCUpdateState$UpdateContentState(String text) {
        this.text = text;
    }

    @Override
    public final String toString() {
        return this.text;
    }
}
