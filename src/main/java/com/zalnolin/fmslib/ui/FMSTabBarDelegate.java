package com.zalnolin.fmslib.ui;

/**
 * The delegate an {@link FMSTabBar} is given.
 */
public interface FMSTabBarDelegate {
}
