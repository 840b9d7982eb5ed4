/*
 * Keeps the shelf's books, chapters (catelog rows) and notes in one SQLite database, which is
 * created with all three tables on first open. Every method goes through db, which caches one open
 * helper for the application context and returns its writable database. Books are keyed by id,
 * chapters by book id and chapter id together. savePosition writes a chapter's position and then
 * marks that chapter as current in the book row; getBookInfo and getCatelogInfo read that pair
 * back.
 */
package com.dzbook.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dzbook.bean.BookInfo;
import com.dzbook.bean.CatelogInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The shelf: books and their chapters in the app's SQLite database.
 */
public class BookUtils {
    /**
     * currentCatelogId names the chapter most recently saved by savePosition.
     */
    private static final String SCHEMA_BOOK = "CREATE TABLE book (bookid TEXT PRIMARY KEY, bookname TEXT, time TEXT,"
            + " bookfrom INTEGER, coverurl TEXT, format INTEGER, isdefautbook INTEGER, isAddBook INTEGER, currentCatelogId TEXT)";
    /**
     * The composite key makes saveCatelog replace a chapter's row instead of adding a second one;
     * currentPos starts at 0.
     */
    private static final String SCHEMA_CATELOG = "CREATE TABLE catelog (bookid TEXT, catelogid TEXT, catelogname TEXT,"
            + " path TEXT, isdownload TEXT, currentPos INTEGER DEFAULT 0, PRIMARY KEY (bookid, catelogid))";
    /**
     * Notes are keyed by file path, not by book, and hold a byte range of that file.
     */
    private static final String SCHEMA_NOTE = "CREATE TABLE note (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT,"
            + " startpos INTEGER, endpos INTEGER, style INTEGER, text TEXT)";

    /**
     * Built lazily in db and rebuilt when a call brings a different application context.
     */
    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    public static synchronized SQLiteDatabase db(Context context) {
        // Synchronized so that two threads cannot build two helpers at once. The version is fixed
        // at 1 and onUpgrade is empty, so existing files keep the tables they were created with.
        if (helper == null || helperContext != context.getApplicationContext()) {
            helperContext = context.getApplicationContext();
            helper = new SQLiteOpenHelper(helperContext, "shelf.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL(SCHEMA_BOOK);
                    db.execSQL(SCHEMA_CATELOG);
                    db.execSQL(SCHEMA_NOTE);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // Opens or creates the file on first use, running onCreate then; the call may block on
        // disk.
        return helper.getWritableDatabase();
    }

    public static BookInfo getBookInfo(Context context, String bookId) {
        try (Cursor c = db(context).query("book", null, "bookid = ?", new String[]{bookId}, null, null, null)) {
            // Null when no book has this id.
            if (!c.moveToFirst()) {
                return null;
            }
            BookInfo book = new BookInfo();
            // Columns are looked up by name, so a missing column throws IllegalArgumentException.
            book.bookid = c.getString(c.getColumnIndexOrThrow("bookid"));
            book.bookname = c.getString(c.getColumnIndexOrThrow("bookname"));
            book.time = c.getString(c.getColumnIndexOrThrow("time"));
            book.bookfrom = c.getInt(c.getColumnIndexOrThrow("bookfrom"));
            book.coverurl = c.getString(c.getColumnIndexOrThrow("coverurl"));
            book.format = c.getInt(c.getColumnIndexOrThrow("format"));
            book.isdefautbook = c.getInt(c.getColumnIndexOrThrow("isdefautbook"));
            book.isAddBook = c.getInt(c.getColumnIndexOrThrow("isAddBook"));
            book.currentCatelogId = c.getString(c.getColumnIndexOrThrow("currentCatelogId"));
            return book;
        }
    }

    public static void saveBook(Context context, BookInfo book) {
        ContentValues values = new ContentValues();
        values.put("bookid", book.bookid);
        values.put("bookname", book.bookname);
        values.put("time", book.time);
        values.put("bookfrom", book.bookfrom);
        values.put("coverurl", book.coverurl);
        values.put("format", book.format);
        values.put("isdefautbook", book.isdefautbook);
        values.put("isAddBook", book.isAddBook);
        values.put("currentCatelogId", book.currentCatelogId);
        // CONFLICT_REPLACE deletes the row with the same bookid and inserts this one, so every
        // column is overwritten, including currentCatelogId.
        db(context).insertWithOnConflict("book", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void saveCatelog(Context context, CatelogInfo catelog) {
        ContentValues values = new ContentValues();
        values.put("bookid", catelog.bookid);
        values.put("catelogid", catelog.catelogid);
        values.put("catelogname", catelog.catelogname);
        values.put("path", catelog.path);
        values.put("isdownload", catelog.isdownload);
        values.put("currentPos", catelog.currentPos);
        // Replaces the row with the same book and chapter, so saving again also overwrites the
        // stored currentPos; the new row takes a new rowid, so getCatelogIds normally lists it
        // last.
        db(context).insertWithOnConflict("catelog", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static CatelogInfo getCatelogInfo(Context context, String bookId, String catelogId) {
        try (Cursor c = db(context).query("catelog", null, "bookid = ? AND catelogid = ?",
                new String[]{bookId, catelogId}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // The ids passed in are used as given, not read from the row; null is returned when no
            // row matches.
            CatelogInfo catelog = new CatelogInfo(bookId, catelogId);
            catelog.catelogname = c.getString(c.getColumnIndexOrThrow("catelogname"));
            catelog.path = c.getString(c.getColumnIndexOrThrow("path"));
            catelog.isdownload = c.getString(c.getColumnIndexOrThrow("isdownload"));
            catelog.currentPos = c.getLong(c.getColumnIndexOrThrow("currentPos"));
            return catelog;
        }
    }

    /** The reading position into a chapter's row, which becomes the book's current one; -1 without the row. */
    public static long savePosition(Context context, String bookId, String catelogId, long pos) {
        ContentValues values = new ContentValues();
        values.put("currentPos", pos);
        // Given the composite key, rows is 0 or 1.
        int rows = db(context).update("catelog", values, "bookid = ? AND catelogid = ?", new String[]{bookId, catelogId});
        // Without the chapter row the book row is left alone, so the current chapter never moves
        // to a chapter that has no row.
        if (rows == 0) {
            return -1;
        }
        values.clear();
        values.put("currentCatelogId", catelogId);
        // This update's count is ignored, so 1 is returned even when no book row has this id.
        db(context).update("book", values, "bookid = ?", new String[]{bookId});
        return rows;
    }

    /** A book's chapter ids in the order their rows were added. */
    public static List<String> getCatelogIds(Context context, String bookId) {
        List<String> ids = new ArrayList<String>();
        try (Cursor c = db(context).query("catelog", new String[]{"catelogid"}, "bookid = ?", new String[]{bookId},
                null, null, "rowid")) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        return ids;
    }
}
