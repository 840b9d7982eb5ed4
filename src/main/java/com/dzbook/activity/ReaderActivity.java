package com.dzbook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.dzbook.bean.BookInfo;
import com.dzbook.bean.CatelogInfo;
import com.dzbook.r.c.AkDocInfo;
import com.dzbook.r.c.AkReaderView;
import com.dzbook.r.c.OnPageChangeListener;
import com.dzbook.utils.BookUtils;

import java.util.List;
import java.util.Locale;

/**
 * The reader screen: opens the book that the extras bookId, ChapterId and pos name, reads on into
 * the book's other chapters, and saves the position when it is left.
 */
public class ReaderActivity extends Activity implements OnPageChangeListener {
    private AkReaderView readerView;
    private BookInfo book;
    private String chapterId;
    private long pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = BookUtils.getBookInfo(this, getIntent().getStringExtra("bookId"));
        if (book == null) {
            finish();
            return;
        }
        chapterId = getIntent().getStringExtra("ChapterId");
        pos = getIntent().getLongExtra("pos", -1);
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
        book = BookUtils.getBookInfo(this, book.bookid);
        AkDocInfo docInfo = docInfo(chapterId != null ? chapterId : book.currentCatelogId, pos);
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

    /** A chapter of the book, if its file is here; at pos, or where it was left for pos -1. */
    private AkDocInfo docInfo(String catelogId, long pos) {
        CatelogInfo row = BookUtils.getCatelogInfo(this, book.bookid, catelogId);
        if (row == null || !row.isAvailable()) {
            return null;
        }
        AkDocInfo docInfo = new AkDocInfo();
        docInfo.path = row.path;
        docInfo.bookId = book.bookid;
        docInfo.chapterId = catelogId;
        docInfo.bookName = book.bookname;
        docInfo.chapterName = row.catelogname;
        docInfo.currentPos = pos >= 0 ? pos : row.currentPos;
        return docInfo;
    }

    private AkDocInfo neighbour(int step, long pos) {
        AkDocInfo current = readerView.getPluginFormat().getDocInfo();
        List<String> ids = BookUtils.getCatelogIds(this, book.bookid);
        int index = current == null ? -1 : ids.indexOf(current.chapterId);
        if (index < 0 || index + step < 0 || index + step >= ids.size()) {
            return null;
        }
        return docInfo(ids.get(index + step), pos);
    }

    private void showProgress(AkDocInfo docInfo) {
        if (docInfo != null) {
            setTitle(String.format(Locale.ROOT, "%s %.1f%%",
                    TextUtils.isEmpty(docInfo.chapterName) ? docInfo.bookName : docInfo.chapterName, docInfo.percent));
        }
    }

    @Override
    public AkDocInfo getNextDocInfo() {
        return neighbour(1, 0);
    }

    @Override
    public AkDocInfo getPreDocInfo() {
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
