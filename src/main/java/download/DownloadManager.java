/*
 * Runs each download as one task on the shared thread pool: it resolves the url, streams the body
 * into a sibling file named path plus ".part", and renames that file onto path only after the
 * whole body is written, so path never holds half a download. Listener callbacks come on that pool
 * thread: onStart first, then onError or onSuccess.
 */
package download;

import android.app.Activity;

import com.dzbook.bean.TaskInfo;
import com.dzbook.downloadManage.download.Task;
import com.dzbook.net.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pool.ThreadPools;

/**
 * Downloads a file on a background thread, then tells the listener. A relative url is taken
 * against the app's server.
 */
public class DownloadManager {
    /**
     * The single shared instance; the class keeps no state of its own.
     */
    private static final DownloadManager INSTANCE = new DownloadManager();

    public interface DownloadListener {
        void onStart(TaskInfo taskInfo);

        void onPause(TaskInfo taskInfo);

        void onCancel(TaskInfo taskInfo);

        void onSuccess(String url, String path, Object data);

        void onError(TaskInfo taskInfo, Task.DownloadError error);
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void download(Activity activity, boolean showProgress, final String url, final String path, final DownloadListener listener) {
        ThreadPools.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                TaskInfo taskInfo = new TaskInfo(url, path);
                listener.onStart(taskInfo);
                File file = new File(path);
                File part = new File(path + ".part");
                // Creates any missing parent folders. path needs a parent, because getParentFile
                // is null for a bare file name.
                file.getParentFile().mkdirs();
                try {
                    // A relative url resolves against the base URL from ServerConfig by
                    // java.net.URL rules, and an absolute url keeps its own host. A malformed url
                    // throws MalformedURLException, which is an IOException, so it is reported as
                    // NETWORK.
                    HttpURLConnection conn = (HttpURLConnection) new URL(new URL(ServerConfig.getBaseUrl()), url).openConnection();
                    // Any final status other than 200 counts as a failed download.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        // read returns -1 at the end of the body, so the loop copies chunks of up
                        // to 8 KB until then.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // Drops the partial file so the next attempt starts fresh; any earlier file at
                    // path is left untouched.
                    part.delete();
                    listener.onError(taskInfo, Task.DownloadError.NETWORK);
                    return;
                }
                // renameTo returns false instead of throwing; in that case the .part file stays on
                // disk.
                if (!part.renameTo(file)) {
                    listener.onError(taskInfo, Task.DownloadError.FILE);
                    return;
                }
                // data is null for every download started here.
                listener.onSuccess(url, path, null);
            }
        });
    }
}
