/*
 * Pairs an integer classId with a target object for a tab-selection listener; the constructor only
 * stores both final fields.
 */
package com.zalnolin.dmx;

import com.google.android.material.tabs.TabLayout$OnTabSelectedListener;

public final class DMPAuthenticationFragmentClosure2 implements TabLayout$OnTabSelectedListener {
    public final int classId;
    public final Object target;

    public DMPAuthenticationFragmentClosure2(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }
}
