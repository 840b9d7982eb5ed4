package com.dzbook.model;

import android.app.Activity;

import com.iss.view.common.ToastUtils;
import com.qbxsb.R;

/**
 * Tells the user of a failed request.
 */
public class ErrorHandler {
    public static void handleNetworkError(Activity activity) {
        // Shows a toast only; nothing is retried.
        ToastUtils.show(activity.getString(R.string.net_error));
    }
}
