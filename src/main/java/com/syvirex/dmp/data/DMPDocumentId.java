/*
 * Identifies a document inside one content database by a packed int, with the row id in the low 24
 * bits and the type in the high 8 bits. It also holds the document's string id, read from a column
 * whose name comes from a string resource. Either constructor queries the document table to fill
 * in the other form; if no row is found, packedId stays 0 or syvirexId stays null. Equality and
 * hashing use only the packed value, so contentId and the string id are ignored.
 */
package com.syvirex.dmp.data;

import android.database.Cursor;

import androidx.annotation.IntDef;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DMPDocumentId implements Serializable {

    public static final int dtUnknown = 0;
    public static final int dtArticle = 1;
    public static final int dtImage = 2;
    public static final int dtCalculatorDocument = 3;
    public static final int dtDHACustomSkill = 128;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {dtUnknown, dtArticle, dtImage, dtCalculatorDocument, dtDHACustomSkill})
    public @interface DocumentType {
    }

    private static final long serialVersionUID = -1613607382323854579L;
    /**
     * Column name read once from resources and shared by all instances; being static, it is not
     * serialized.
     */
    private static String idName;
    private final String contentId;
    private String syvirexId;
    private int packedId;

    public DMPDocumentId(String contentId, String syvirexIdFromRequest) {
        // replaceFirst treats the prefix resource as a regex and strips only its first match.
        syvirexId = syvirexIdFromRequest.replaceFirst(DMPApplication.getInstance().getString(R.string.dmp_an_prefix), "");
        packedId = 0;
        this.contentId = contentId;

        DMPSQLiteDatabaseManager dbManager = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
        Cursor cursor = dbManager.executeRequest("SELECT document_id, type FROM document WHERE " + getIdName() + "  = ? collate nocase;", new String[]{syvirexId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Assumes document_id fits in 24 bits: document_id 42 with type 2 packs to 42 + (2
                // << 24) = 33554474.
                packedId = cursor.getInt(0) + (cursor.getInt(1) << 24);
            }
            cursor.close();
        }
    }

    /**
     * documentId is taken as already packed: its type bits are kept, and only the low 24 bits, via
     * getId, go into the lookup.
     */
    public DMPDocumentId(String contentId, int documentId) {
        super();
        packedId = documentId;
        this.contentId = contentId;
        syvirexId = null;
        DMPSQLiteDatabaseManager dbManager = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
        Cursor cursor = dbManager.executeRequest("select " + getIdName() + " from document where document_id =  " + getId());

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                syvirexId = cursor.getString(0);
            }
            cursor.close();
        }
    }

    private static String getIdName() {
        if (idName == null) {
            idName = FMSApplication.getInstance().getString(R.string.dmp_document_string_id_name);
        }
        return idName;
    }

    public int getId() {
        return packedId & 0xffffff;
    }

    public int getType() {
        // The unsigned shift keeps the top type, 128 (dtDHACustomSkill), positive: 0x80000000 >>>
        // 24 is 128, where >> would give -128.
        return packedId >>> 24;
    }

    public int getPackedId() {
        return packedId;
    }

    public String getSyvirexId() {
        return syvirexId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setId(int id) {
        // Keeps the type byte; ids above 24 bits lose their high bits.
        packedId = packedId & 0xff000000 | id & 0xffffff;
    }

    public void setType(@DocumentType int type) {
        // Only the low 8 bits of type survive the shift.
        packedId = (type << 24) | (packedId & 0xffffff);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (!(obj instanceof DMPDocumentId)) {
            return false;
        }

        return this.packedId == ((DMPDocumentId) obj).packedId;
    }

    @Override
    public int hashCode() {
        return packedId;
    }
}
