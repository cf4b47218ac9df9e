/*
 * Holds three styleable arrays of attribute resource ids; code reading styled attributes indexes
 * them by position, so order matters.
 */
package com.zalnolin.moblcontent;

public abstract class R$styleable {
    public static final int[] DMXSettingsCell = {
            2130969010, 2130969032, 2130969922
    };
    public static final int[] DMXSettingsRadioCell = {
            2130969010, 2130969921, 2130969922
    };
    public static final int[] Options = {
            2130969062, 2130970046, 2130970116, 2130970117, 2130970118, 2130970119, 2130970120, 2130970121, 2130970122
    };
}
