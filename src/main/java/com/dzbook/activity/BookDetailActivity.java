package com.dzbook.activity;

import android.app.Activity;

/** The book detail screen: the book that the extra bookId names. */
public class BookDetailActivity extends Activity {
}
