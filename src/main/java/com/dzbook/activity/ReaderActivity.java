package com.dzbook.activity;

import android.app.Activity;

/**
 * The reader screen: opens the book that the extras bookId, ChapterId and pos name.
 */
public class ReaderActivity extends Activity {
}
