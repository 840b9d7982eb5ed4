package com.iss.view.common;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dzbook.AppConst;

/**
 * Stand-in for the iss view library's toast helper (no registry serves it): a short toast, shown
 * on the main thread from any thread.
 */
public class ToastUtils {
    public static void show(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppConst.appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
