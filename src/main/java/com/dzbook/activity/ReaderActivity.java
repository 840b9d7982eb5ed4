/*
 * Shows one chapter of a shelf book in AkReaderView and moves through the book's other chapters.
 * onCreate loads the book and keeps the chapter and position from the launch extras, on a fresh
 * start only. onResume opens those once, and afterwards the book's current chapter at its stored
 * position. onPause stops auto scroll and closes the document. The view calls back as the listener
 * to get the next and previous chapters and after each page turn or open, and the title shows the
 * current chapter and its progress.
 */
package com.dzbook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.dzbook.AppConst;
import com.dzbook.bean.BookInfo;
import com.dzbook.bean.CatelogInfo;
import com.dzbook.r.c.AkDocInfo;
import com.dzbook.r.c.AkReaderView;
import com.dzbook.r.c.OnPageChangeListener;
import com.dzbook.utils.BookUtils;
import com.qbxsb.R;

import java.util.List;
import java.util.Locale;

/**
 * The reader screen: opens the book that the extras bookId, ChapterId and pos name, reads on into
 * the book's other chapters, and saves the position when it is left; its menu chooses the page
 * animation.
 */
public class ReaderActivity extends Activity implements OnPageChangeListener {
    private AkReaderView readerView;
    private BookInfo book;
    private String chapterId;
    private long pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConst.appContext = getApplicationContext();
        // A missing book ends the screen at once and readerView stays null, which is why the later
        // lifecycle methods check it.
        book = BookUtils.getBookInfo(this, getIntent().getStringExtra("bookId"));
        if (book == null) {
            finish();
            return;
        }
        // After a restore, the extras are ignored (null and -1), so the reader opens the book's
        // current chapter rather than the launch position.
        chapterId = savedInstanceState == null ? getIntent().getStringExtra("ChapterId") : null;
        pos = savedInstanceState == null ? getIntent().getLongExtra("pos", -1) : -1;
        readerView = new AkReaderView(this);
        readerView.setOnPageChangeListener(this);
        setContentView(readerView);
    }

    /** Opens the chapter and position of the extras the first time, then those last saved. */
    @Override
    protected void onResume() {
        super.onResume();
        if (readerView == null) {
            return;
        }
        // Read again on every resume, so a current chapter changed since the last read is picked
        // up.
        book = BookUtils.getBookInfo(this, book.bookid);
        AkDocInfo docInfo = docInfo(chapterId != null ? chapterId : book.currentCatelogId, pos);
        // The extras are used once; clearing them makes every later resume open the book's current
        // chapter at its stored position.
        chapterId = null;
        pos = -1;
        if (docInfo == null) {
            finish();
            return;
        }
        readerView.openBook(docInfo);
        readerView.startAutoScroll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (readerView != null) {
            readerView.stopAutoScroll();
            // The document is closed on each pause, and the next onResume opens it again.
            readerView.getPluginFormat().closeDocument(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (readerView != null) {
            readerView.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] modes = getResources().getStringArray(R.array.page_modes);
        // Each item's id is its index in page_modes, and onOptionsItemSelected passes that id to
        // setAnim as the mode.
        for (int mode = 0; mode < modes.length; mode++) {
            menu.add(Menu.NONE, mode, mode, modes[mode]);
        }
        return true;
    }

    /** The page animation of AkReaderView.setAnim, by its mode; 4 and 5 scroll from the start. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        readerView.setAnim(item.getItemId());
        return true;
    }

    /** A chapter of the book, if its file is here; at pos, or where it was left for pos -1. */
    private AkDocInfo docInfo(String catelogId, long pos) {
        CatelogInfo row = BookUtils.getCatelogInfo(this, book.bookid, catelogId);
        // Null when the chapter has no row, is not downloaded, or its file no longer exists.
        if (row == null || !row.isAvailable()) {
            return null;
        }
        AkDocInfo docInfo = new AkDocInfo();
        docInfo.path = row.path;
        docInfo.bookId = book.bookid;
        docInfo.chapterId = catelogId;
        docInfo.bookName = book.bookname;
        docInfo.chapterName = row.catelogname;
        // Any negative pos, such as -1, takes the position stored in the chapter's row.
        docInfo.currentPos = pos >= 0 ? pos : row.currentPos;
        return docInfo;
    }

    private AkDocInfo neighbour(int step, long pos) {
        AkDocInfo current = readerView.getPluginFormat().getDocInfo();
        List<String> ids = BookUtils.getCatelogIds(this, book.bookid);
        int index = current == null ? -1 : ids.indexOf(current.chapterId);
        // step 1 is the next chapter and -1 the previous; for example, the first chapter (index 0)
        // with step -1 gives -1, so null is returned.
        if (index < 0 || index + step < 0 || index + step >= ids.size()) {
            return null;
        }
        return docInfo(ids.get(index + step), pos);
    }

    private void showProgress(AkDocInfo docInfo) {
        if (docInfo != null) {
            // For example, chapter "Chapter 3" at 42.36 gives "Chapter 3 42.4%"; Locale.ROOT keeps
            // the dot as the decimal separator.
            setTitle(String.format(Locale.ROOT, "%s %.1f%%",
                    TextUtils.isEmpty(docInfo.chapterName) ? docInfo.bookName : docInfo.chapterName, docInfo.percent));
        }
    }

    @Override
    public AkDocInfo getNextDocInfo() {
        // The next chapter opens at position 0, its start.
        return neighbour(1, 0);
    }

    @Override
    public AkDocInfo getPreDocInfo() {
        // The previous chapter is asked for at Long.MAX_VALUE, a position past any offset in its
        // file, rather than at its start.
        return neighbour(-1, Long.MAX_VALUE);
    }

    @Override
    public void onTurnNextPage(AkDocInfo docInfo) {
        showProgress(docInfo);
    }

    @Override
    public void onTurnPrePage(AkDocInfo docInfo) {
        showProgress(docInfo);
    }

    @Override
    public void onOpenBook() {
        showProgress(readerView.getPluginFormat().getDocInfo());
    }
}
