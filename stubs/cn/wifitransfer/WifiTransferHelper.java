package cn.wifitransfer;

import com.dzbook.lib.utils.alog;

/**
 * Stand-in for the Wi-Fi book transfer service: init only logs.
 */
public class WifiTransferHelper {
    public static void init() {
        alog.m("wifi transfer: init");
    }
}
