package com.syvirex.dmp.updates.model.incremental;

import android.database.Cursor;

import com.syvirex.dmp.updates.model.DMPIncrementalMigration;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.zalnolin.fmslib.FMSLog;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Applies an incremental ("diff") database to the content database
 */
public class DMPMigrateWorker {

    DMPDatabaseHelper databaseHelper;
    SQLiteDatabase database;

    public DMPMigrateWorker(DMPDatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Must be called after a successful doAttach and before doDetach, otherwise endTransaction
     * rolls back every deletion, insertion and sequence change.
     */
    public void setTransactionSuccess() {
        this.database.setTransactionSuccessful();
    }

    /**
     * The transaction is ended first because SQLite will not detach a database while a transaction
     * is open. The diff file is deleted whether the transaction was committed or rolled back.
     */
    public void doDetach(File fastMigrateFile) {
        FMSLog.i("+DMPMigrateWorker:doDetach(" + fastMigrateFile.getAbsolutePath() + ")");
        this.database.endTransaction();
        this.database.execSQL("detach database diff");
        fastMigrateFile.delete();
        FMSLog.i("-DMPMigrateWorker:doDetach");
    }

    /**
     * Runs a series of preparatory steps to attach the diff database
     */
    public void doAttach(File fastMigrateFile, DMPIncrementalMigration.MigrateEvent event) {
        this.database = databaseHelper.getDatabase();
        this.database.execSQL("attach database '" + fastMigrateFile.getAbsolutePath()
                + "' as diff");
        //Check to see that the database was correctly attached (any tables?)
        event.success = !getAllTablesInDiff().isEmpty();
        // Attaching a path with no database file makes SQLite create an empty one, so an empty
        // table list is treated as a failed attach.
        if (!event.success) {
            event.error = "can't attach incremental database";
        } else {
            // All later deletions, insertions and sequence changes run inside this transaction. It
            // is only begun when diff has tables.
            this.database.beginTransactionNonExclusive();
        }
    }

    /**
     * Issues a delete statement with a join ON list
     *
     * @param table Table name
     * @return True if the deletion succeeded
     */
    public boolean doDeletion(String table) {
        long startTime = Calendar.getInstance().getTimeInMillis();

        // SQLite DELETE has no join, so matching rows are selected by rowid. For table items with
        // key columns id and lang this becomes "rowid in (select t.rowid from items as t inner
        // join diff.__deletions__items as d on (t.id=d.id and t.lang=d.lang))".
        String query = "rowid in (select t.rowid from %s as t inner join diff.__deletions__%s as d on (%s))";
        query = String.format(query, table, table, getJoinClause(table));
        try {
            int deleted = database.delete(table, query, null);
            FMSLog.i("Deleted " + deleted + " rows from " + table + " in " +
                    (Calendar.getInstance().getTimeInMillis() - startTime) + "ms");
            return true;
        } catch (Exception e) {
            FMSLog.e("doDeletion failed with an exception", e);
            return false;
        }
    }

    /**
     * Issues an insert statement for all items in __insertions__<table>
     *
     * @param table Table name
     * @return True if the insertion succeeded
     */
    public boolean doInserting(String table) {
        long startTime = Calendar.getInstance().getTimeInMillis();
        FMSLog.i("doInserting: for table " + table);
        // The source table is unqualified, so SQLite finds it in diff only while temp and main
        // have no table of that name. Columns come from the main table, so __insertions__ must
        // hold all of them. With columns id and name the statement is "insert into items (id,
        // name) select id, name from __insertions__items".
        String insert = "insert into %s (%s) select %s from __insertions__%s";
        String colList = getColumnListForTable(table);
        String stmt = String.format(insert, table, colList, colList, table);
        try {
            this.database.execSQL(stmt);
        } catch (Exception e) {
            FMSLog.e("doInserting failed with an exception", e);
            return false;
        }
        FMSLog.i("doInserting: for table " + table + " in " +
                (Calendar.getInstance().getTimeInMillis() - startTime) + "ms");

        return true;
    }

    public boolean doMigrateForSequence() {
        try {
            // Every AUTOINCREMENT counter is replaced by the values in diff._sqlite_sequence.
            // Tables absent there lose their counter row.
            this.database.execSQL("delete from sqlite_sequence");
            this.database.execSQL("insert into sqlite_sequence "
                    + "(name, seq) select name,seq from diff._sqlite_sequence");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Gets delete join clause
     *
     * @param table Table name
     * @return Join clause
     */
    private String getJoinClause(String table) {
        //Fetch the __deletions__ schema
        StringBuilder joinOnList = new StringBuilder();
        // Every column of the deletions table is used as a key, so it must hold only columns that
        // also exist in the main table.
        String[] primaryKeys = getPkForTable(table);
        if (primaryKeys != null) {
            for (String col : primaryKeys) {
                if (joinOnList.length() > 0) joinOnList.append(" and ");
                joinOnList.append(String.format("t.%s=d.%s", col, col));
            }
        }
        return joinOnList.toString();
    }

    /**
     * Gets primary key for table
     *
     * @param table Table name
     * @return Column names of the deletions table
     */
    private String[] getPkForTable(String table) {
        // WHERE 0 returns no rows, so only the column names are read.
        String query = "SELECT * FROM diff.__deletions__" + table + " WHERE 0";
        try (Cursor cursor = database.rawQuery(query, null)) {
            return cursor.getColumnNames();
        }
    }

    private String getColumnListForTable(String table) {

        //Fetch the column list for the table
        StringBuilder colList = new StringBuilder();
        String columns[] = this.databaseHelper.getColumnsForTable(table);
        if (columns != null) {
            for (String col : columns) {
                if (colList.length() > 0) colList.append(", ");
                colList.append(col);
            }
        }
        return colList.toString();
    }

    /**
     * Gets all tables in the "diff" db
     *
     * @return List of tables
     */
    private List<String> getAllTablesInDiff() {
        List<String> tables = new ArrayList<>();
        Cursor cursor = this.database.rawQuery(
                "SELECT name FROM diff.sqlite_master WHERE type='table'", null);

        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        return tables;
    }
}
