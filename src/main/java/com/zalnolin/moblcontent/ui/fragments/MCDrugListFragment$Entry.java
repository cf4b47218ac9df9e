/*
 * Holds one list row: the displayed trigger term and its packed id.
 */
package com.zalnolin.moblcontent.ui.fragments;

public final class MCDrugListFragment$Entry {
    public String title;
    public int packedId;
}
