package com.dzbook.pay.ui;

import android.app.Activity;

/** The reward page: the extras tips, desc and url. */
public class CmRewardActivity extends Activity {
}
