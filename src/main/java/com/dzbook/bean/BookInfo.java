package com.dzbook.bean;

/**
 * A book on the shelf: one row of the book table.
 */
public class BookInfo {
    public String bookid;
    public String bookname;
    public String time;
    public int bookfrom;
    public String coverurl;
    public int format;
    public int isdefautbook;
    public int isAddBook;
    /**
     * The chapter ReaderActivity opens when no ChapterId extra is given.
     */
    public String currentCatelogId;
}
