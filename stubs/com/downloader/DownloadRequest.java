// Stand-in for the download library's request (not served by any registry here): a plain HTTP
// transfer on a background thread into dirPath/fileName, reporting back on the main thread.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {
    private static final AtomicInteger ids = new AtomicInteger();
    private final Builder source;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResume;
    private OnProgressListener onProgress;

    DownloadRequest(Builder source) {
        this.source = source;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResume = listener;
        return this;
    }

    // Nothing pauses or cancels a transfer, so these listeners are only kept.
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgress = listener;
        return this;
    }

    /**
     * Always transfers from the first byte into fileName; the library can also resume a partly
     * downloaded file.
     */
    public int start(final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(listener);
            }
        }).start();
        return ids.incrementAndGet();
    }

    private void transfer(final OnDownloadListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                onStartOrResume.onStartOrResume();
            }
        });
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source.url).openConnection();
            connection.setConnectTimeout(PRDownloader.config.connectTimeout);
            connection.setReadTimeout(PRDownloader.config.readTimeout);
            int status = connection.getResponseCode();
            if (status >= 400) {
                fail(listener, "HTTP " + status + " for " + source.url);
                return;
            }
            final long total = connection.getContentLengthLong();
            File dir = new File(source.dirPath);
            dir.mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, source.fileName))) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final Progress progress = new Progress(done, total);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            onProgress.onProgress(progress);
                        }
                    });
                }
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadComplete();
                }
            });
        } catch (Exception e) {
            fail(listener, e.toString());
        }
    }

    private void fail(final OnDownloadListener listener, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new Error(message));
            }
        });
    }

    public static class Builder {
        final String url;
        final String dirPath;
        final String fileName;

        Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
