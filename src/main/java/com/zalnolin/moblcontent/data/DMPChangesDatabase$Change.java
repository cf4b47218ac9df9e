/*
 * Mutable record of one change as dataForChange reads it, collecting every syvirex id stored under
 * the same uid.
 */
package com.zalnolin.moblcontent.data;

import java.util.ArrayList;
import java.util.Date;

public final class DMPChangesDatabase$Change {
    public String anchor;
    public ArrayList syvirexIds;
    public boolean hasNotified;
    public Date date;
    public String description;
    public String updateType;
    public String updatePriority;
    public int flags;
}
