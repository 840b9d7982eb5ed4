package com.dzbook.bean;

import java.io.File;

/**
 * One chapter of a book: one row of the catelog table, with the file that holds its text and the
 * reading position inside it.
 */
public class CatelogInfo {
    public String bookid;
    public String catelogid;
    public String catelogname;
    public String path;
    /** "0": the chapter's file is on the device. */
    public String isdownload;
    public long currentPos;

    public CatelogInfo(String bookid, String catelogid) {
        this.bookid = bookid;
        this.catelogid = catelogid;
    }

    /**
     * A chapter opens only when marked downloaded, with a path, and its file exists now.
     */
    public boolean isAvailable() {
        return "0".equals(isdownload) && path != null && new File(path).exists();
    }
}
