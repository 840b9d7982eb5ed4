package com.dzbook.downloadManage.download;

/**
 * A download's outcome when it fails.
 */
public class Task {
    public enum DownloadError {
        NETWORK, FILE
    }
}
