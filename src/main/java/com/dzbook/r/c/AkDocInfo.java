package com.dzbook.r.c;

/**
 * One open document: its file, its book and chapter, and the reading position in it.
 */
public class AkDocInfo implements Cloneable {
    public String path;
    public String bookId;
    public String chapterId;
    public String bookName;
    public String chapterName;
    public long currentPos;
    public long docSize;
    public String pageText;
    public float percent;

    /**
     * A shallow copy is enough: every field is an immutable String or a primitive, so the copy and
     * the original share nothing that can change.
     */
    @Override
    public AkDocInfo clone() throws CloneNotSupportedException {
        return (AkDocInfo) super.clone();
    }
}
