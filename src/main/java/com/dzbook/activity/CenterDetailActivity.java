package com.dzbook.activity;

import android.app.Activity;

/** The web page screen: the extras url and notiTitle. */
public class CenterDetailActivity extends Activity {
}
