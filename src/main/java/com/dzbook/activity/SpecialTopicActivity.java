package com.dzbook.activity;

import android.app.Activity;

/** The special topic screen: the extras id and title. */
public class SpecialTopicActivity extends Activity {
}
