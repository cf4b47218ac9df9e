/*
 * Identifies a document in a content by a content id plus either a mobl id or a packed id, and
 * resolves whichever is missing from the content's document table on first use, caching the
 * result. The packed id holds the document id in its lower 24 bits and the type in the top 8. It
 * can be passed between Android components as a Parcelable; equality and hashing use the packed
 * id, so comparing ids may trigger a database query.
 */
package com.zalnolin.moblcontent.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.auth0.android.jwt.JWT$1;
import com.syvirex.dmp.R;
import com.zalnolin.moblcontent.MCApplication;

import java.io.Serializable;
import java.util.Objects;

public final class MCDocumentId implements Serializable, Parcelable {
    public final String contentId;
    public String moblId;
    public int packedId;
    public static final Parcelable.Creator<MCDocumentId> CREATOR = new JWT$1(27);

    public MCDocumentId(String contentId, int packedId) {
        this.packedId = packedId;
        this.contentId = contentId;
        moblId = null;
    }

    /**
     * replaceFirst treats the prefix as a regular expression and strips its first match; packedId
     * stays 0 so packedId() resolves it lazily.
     */
    public MCDocumentId(String contentId, String moblId) {
        String str = MCApplication.getInstance().getString(R.string.dmp_an_prefix);
        this.contentId = contentId;
        this.moblId = moblId.replaceFirst(str, "");
        packedId = 0;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    public MCDocumentId(Parcel in) {
        this.contentId = in.readString();
        this.moblId = in.readString();
        this.packedId = in.readInt();
    }

    public String moblId() {
        if (moblId == null) {
            MCSQLiteDatabaseManager db = MCSQLiteDatabaseManager.getInstanceForContentId(contentId);
            Cursor cursor = db.executeRequest("select syvirex_id from document where document_id =  " + (packedId & 0xffffff));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    moblId = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return moblId;
    }

    public int packedId() {
        // 0 also means "not resolved", so an id with no matching row is queried again on every
        // call.
        if (packedId == 0) {
            MCSQLiteDatabaseManager db = MCSQLiteDatabaseManager.getInstanceForContentId(contentId);
            // Matches the mobl id without regard to case.
            Cursor cursor = db.executeRequest("SELECT document_id, type FROM document WHERE syvirex_id  = ? collate nocase;", new String[] {moblId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // For example, document_id 5 with type 3 gives 5 + (3 << 24) = 50331653.
                    packedId = cursor.getInt(0) + (cursor.getInt(1) << 24);
                }
                cursor.close();
            }
        }
        return packedId;
    }

    public int getType() {
        // The unsigned shift keeps the type positive even when the top bit is set.
        return packedId() >>> 24;
    }

    public void setId(int docId) {
        // Replaces the lower 24 bits and keeps the type byte; any docId bits above 24 are
        // discarded.
        packedId = (docId & 0xffffff) | (packedId & 0xff000000);
    }

    public void setType(int type) {
        // type goes into the top byte; bits above its lowest 8 are shifted out.
        packedId = (type << 24) | (packedId & 0xffffff);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MCDocumentId)) return false;
        MCDocumentId other = (MCDocumentId) o;
        if (other == this) return true;
        // Both sides are resolved through packedId(), so ids built from mobl ids compare by their
        // looked-up values.
        if (this.packedId() != other.packedId()) return false;
        if (!Objects.equals(this.contentId, other.contentId)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals, since equal ids share the same packed id.
        return this.packedId();
    }

    @Override
    public String toString() {
        // Prints the raw fields without resolving them, so moblId may show null and packedId may
        // show 0.
        return "{ \"contentId\": \"" + contentId + ", \"packedId\":" + packedId + ", moblId\": \""
                + moblId + "\"" +"}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contentId);
        // Uses the accessors so the parcel carries resolved values, which may query the database.
        dest.writeString(moblId());
        dest.writeInt(packedId());
    }
}
