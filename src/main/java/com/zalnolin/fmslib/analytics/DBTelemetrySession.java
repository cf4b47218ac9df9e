/*
 * Gives one database to three factories, one per telemetry table, which callers reach through the
 * session's public fields. Items are looked up and inserted by name. Entries are inserted one by
 * one and read back together with their details, and details are inserted in batches. Entry and
 * detail rows are joined in memory by the entry identifier, not by SQL, and deleting entries
 * removes their details in the same transaction.
 */
package com.zalnolin.fmslib.analytics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryDetail;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryEntry;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the telemetry items, entries and details.
 */
public class DBTelemetrySession {
    public final ItemFactory fmsItemFactory;
    public final EntryFactory fmsEntryFactory;
    public final DetailsFactory fmsDetailsFactory;

    public DBTelemetrySession(SQLiteDatabase db) {
        fmsItemFactory = new ItemFactory(db);
        fmsEntryFactory = new EntryFactory(db);
        fmsDetailsFactory = new DetailsFactory(db);
    }

    public static class ItemFactory {
        private final SQLiteDatabase db;

        ItemFactory(SQLiteDatabase db) { this.db = db; }

        public FMSTelemetryItem loadItemByName(String name) {
            try (Cursor c = db.rawQuery("SELECT _id, NAME FROM TELEMETRY_ITEM WHERE NAME = ?", new String[]{name})) {
                // Returns null when no item has the name; NAME is unique, so at most one row can
                // match.
                return c.moveToFirst() ? new FMSTelemetryItem(c.getLong(0), c.getString(1)) : null;
            }
        }

        public long insert(FMSTelemetryItem item) {
            ContentValues values = new ContentValues();
            values.put("NAME", item.getName());
            // With CONFLICT_IGNORE, a name already in the table inserts nothing and SQLite returns
            // -1, which is then stored as the item's id and returned.
            long id = db.insertWithOnConflict("TELEMETRY_ITEM", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            item.setId(id);
            return id;
        }
    }

    public static class EntryFactory {
        private final SQLiteDatabase db;

        EntryFactory(SQLiteDatabase db) { this.db = db; }

        public void insert(FMSTelemetryEntry entry) {
            ContentValues values = new ContentValues();
            values.put("IDENTIFIER", entry.getIdentifier());
            values.put("DATE", entry.getDate());
            values.put("NAME", entry.getName());
            values.put("NOTE", entry.getNote());
            // insertOrThrow throws SQLException instead of returning -1, so a second entry with an
            // existing IDENTIFIER fails with an exception.
            db.insertOrThrow("TELEMETRY_ENTRY", null, values);
        }

        /** All entries, oldest first, each with its details. */
        public List<FMSTelemetryEntry> loadAllWithDetails() {
            // The LinkedHashMap keeps the DATE order of the first query while letting details find
            // their entry by identifier; DATE is TEXT, so the order is string order.
            Map<String, FMSTelemetryEntry> entries = new LinkedHashMap<>();
            try (Cursor c = db.rawQuery("SELECT IDENTIFIER, DATE, NAME, NOTE FROM TELEMETRY_ENTRY ORDER BY DATE", null)) {
                while (c.moveToNext()) {
                    entries.put(c.getString(0), new FMSTelemetryEntry(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
                }
            }
            try (Cursor c = db.rawQuery("SELECT _id, ENTRY_IDENTIFIER, KEY, VALUE FROM TELEMETRY_DETAIL", null)) {
                while (c.moveToNext()) {
                    FMSTelemetryEntry entry = entries.get(c.getString(1));
                    // A detail whose identifier matches no loaded entry is skipped.
                    if (entry != null) {
                        entry.getDetails().add(new FMSTelemetryDetail(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)));
                    }
                }
            }
            return new ArrayList<>(entries.values());
        }

        /** Deletes the entries and their details. */
        public void delete(List<FMSTelemetryEntry> entries) {
            db.beginTransaction();
            try {
                for (FMSTelemetryEntry entry : entries) {
                    String[] args = {entry.getIdentifier()};
                    // Details go first, then the entry. If any delete throws,
                    // setTransactionSuccessful is never reached and endTransaction rolls back
                    // every delete of the batch; an empty list commits an empty transaction.
                    db.delete("TELEMETRY_DETAIL", "ENTRY_IDENTIFIER = ?", args);
                    db.delete("TELEMETRY_ENTRY", "IDENTIFIER = ?", args);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static class DetailsFactory {
        private final SQLiteDatabase db;

        DetailsFactory(SQLiteDatabase db) { this.db = db; }

        /** Inserts all the details in one transaction. */
        public void insertInTx(List<FMSTelemetryDetail> details) {
            db.beginTransaction();
            try {
                for (FMSTelemetryDetail detail : details) {
                    ContentValues values = new ContentValues();
                    values.put("ENTRY_IDENTIFIER", detail.getEntryIdentifier());
                    values.put("KEY", detail.getKey());
                    values.put("VALUE", detail.getValue());
                    // The row id from insertOrThrow becomes the detail's id; a failing insert
                    // throws out of the loop, and the finally block rolls back the whole batch.
                    detail.setId(db.insertOrThrow("TELEMETRY_DETAIL", null, values));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
