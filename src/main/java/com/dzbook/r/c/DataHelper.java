package com.dzbook.r.c;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dzbook.bean.BookInfo;
import com.dzbook.bean.CatelogInfo;
import com.dzbook.net.NetApi;
import com.dzbook.utils.BookUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import page.SelectionRange;
import pool.ThreadPools;
import util.ErrorReporter;

/**
 * The reader's data in the shelf's database: reading positions and notes.
 */
public class DataHelper {
    private final Context context;

    public DataHelper(Context context) {
        this.context = context;
    }

    /** Writes the position into the document's catalogue row; -1 when the book has no such row. */
    public long saveDocument(AkDocInfo docInfo, boolean auto) {
        // This returns the updated row count, or -1 when bookId and chapterId match no catalogue
        // row.
        return BookUtils.savePosition(context, docInfo.bookId, docInfo.chapterId, docInfo.currentPos);
    }

    /** Sends the book's saved position to the app's server, off the main thread. */
    public void uploadAutoBookmark(final Context context, final String bookId) {
        // Nothing is sent when the book or its current chapter row is missing. The position sent
        // is the one last saved, not the open document's.
        BookInfo book = BookUtils.getBookInfo(context, bookId);
        final CatelogInfo row = book == null ? null : BookUtils.getCatelogInfo(context, bookId, book.currentCatelogId);
        if (row == null) {
            return;
        }
        ThreadPools.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on a pool thread. A failure is reported and not retried.
                    NetApi.getInstance(context).uploadBookmark(bookId, row.catelogid, row.currentPos);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        });
    }

    /**
     * Keeps [begin, end) of the reader's file as a note, joined with the notes it overlaps (whose
     * text is then read again from the file); returns {id, begin, end, text}.
     */
    public String[] addNoteByPosition(DocReader reader, String charset, String text, long begin, long end,
                                      int style, AkReaderView view) {
        SQLiteDatabase db = BookUtils.db(context);
        // The overlap test is on half-open ranges, so a note that only touches the new range is
        // not joined. For example, a new [10,20) stays apart from a stored [20,30), but joins a
        // stored [15,25) to give [10,25).
        try (Cursor c = db.query("note", new String[]{"id", "startpos", "endpos"}, "path = ? AND startpos < ? AND endpos > ?",
                new String[]{reader.path, String.valueOf(end), String.valueOf(begin)}, null, null, null)) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    begin = Math.min(begin, c.getLong(1));
                    end = Math.max(end, c.getLong(2));
                    // Each overlapped note is deleted as it is merged, and the merged note is
                    // inserted with a new id.
                    db.delete("note", "id = ?", new String[]{c.getString(0)});
                }
                // The given text covers only the range before merging, so the union is read again.
                // The int cast limits a note to 2^31-1 bytes.
                byte[] bytes = new byte[(int) (end - begin)];
                reader.seek(begin);
                reader.read(bytes);
                // The offsets are decoded with the given charset, so they must fall on character
                // boundaries.
                text = new String(bytes, Charset.forName(charset));
            }
        }
        ContentValues values = new ContentValues();
        values.put("path", reader.path);
        values.put("startpos", begin);
        values.put("endpos", end);
        values.put("style", style);
        values.put("text", text);
        // SQLiteDatabase.insert gives -1 on failure, and that value is returned as the id.
        long id = db.insert("note", null, values);
        return new String[]{String.valueOf(id), String.valueOf(begin), String.valueOf(end), text};
    }

    /** The notes of a file, in order. */
    public List<SelectionRange> getNotes(String path) {
        List<SelectionRange> notes = new ArrayList<SelectionRange>();
        try (Cursor c = BookUtils.db(context).query("note", new String[]{"id", "startpos", "endpos", "style", "text"},
                "path = ?", new String[]{path}, null, null, "startpos")) {
            while (c.moveToNext()) {
                SelectionRange note = new SelectionRange(c.getLong(1), c.getLong(2), c.getInt(3));
                note.noteId = c.getInt(0);
                note.text = c.getString(4);
                note.showMarker = true;
                notes.add(note);
            }
        }
        return notes;
    }
}
