/*
 * One history entry: the document it points to (content id, packed id and moblId), its title, its
 * last access time and whether the server already has it. Equality, hashing and ordering use only
 * content id and packed id. Two visits to the same document therefore match whatever their title
 * or time, which lets a list remove-then-add move an entry to the end.
 */
package com.zalnolin.moblcontent.data;

import androidx.annotation.Keep;

import java.util.Date;
import java.util.Objects;

/**
 * Gson reads and writes these fields by reflection when history is stored, loaded and pushed.
 */
@Keep
public class MCHistoryStorage$MCHistoryItem implements Comparable<MCHistoryStorage$MCHistoryItem> {
   protected String contentId;
   protected String title;
   protected String moblId;
   protected Integer packedId;
   protected Date lastAccessTime;
   protected boolean hasSynced;

   @Override
   public boolean equals(Object other) {
       if (!(other instanceof MCHistoryStorage$MCHistoryItem)) {
        return false;
       } else {
        MCHistoryStorage$MCHistoryItem item = (MCHistoryStorage$MCHistoryItem)other;
        return Objects.equals(item.contentId, this.contentId) && Objects.equals(item.packedId, this.packedId);
       }
   }

   public MCHistoryStorage$MCHistoryItem(MCDocumentId documentId, String title, Date lastAccessTime, boolean hasSynced) {
      this.packedId = documentId.packedId();
      this.moblId = documentId.moblId();
      this.contentId = documentId.contentId;
      this.title = title;
      this.lastAccessTime = lastAccessTime;
      this.hasSynced = hasSynced;
   }

    public Date lastAccessTime() {
        return this.lastAccessTime;
    }

    public Integer packedId() {
        return this.packedId;
    }

    public int hashCode() {
        return Objects.hash(this.packedId, this.contentId);
    }

    public String contentId() {
        return this.contentId;
    }

    public String title() {
        return this.title;
    }

    public String moblId() {
        return this.moblId;
    }


    /**
     * Orders by content id, then by packed id. Both must be non-null, or the comparison throws.
     */
    public int compareTo(MCHistoryStorage$MCHistoryItem other) {
      int result = this.contentId.compareTo(other.contentId);
      return result == 0 ? this.packedId.compareTo(other.packedId) : result;
   }
}
