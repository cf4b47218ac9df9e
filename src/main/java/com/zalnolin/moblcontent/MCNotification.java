/*
 * Abstract MenuHostHelper subclass whose constructor passes fixed arguments to the parent.
 */
package com.zalnolin.moblcontent;

import androidx.core.view.MenuHostHelper;

public abstract class MCNotification extends MenuHostHelper {
  public MCNotification() {
    super("MCNotification", null, null, 21);
  }
}
