package com.dzbook.r.c;

/**
 * The reader's host: gives the documents before and after the open one, and hears page turns.
 */
public interface OnPageChangeListener {
    AkDocInfo getNextDocInfo();

    AkDocInfo getPreDocInfo();

    void onTurnNextPage(AkDocInfo docInfo);

    void onTurnPrePage(AkDocInfo docInfo);

    /**
     * This is called after a document opens and its position is restored, before the first redraw.
     */
    void onOpenBook();
}
