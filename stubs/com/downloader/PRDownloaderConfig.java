// Stand-in for the download library's settings (not served by any registry here).
package com.downloader;

public class PRDownloaderConfig {
    /**
     * Unset, 0 means no time limit here; the library has default timeouts.
     */
    int readTimeout;
    int connectTimeout;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final PRDownloaderConfig config = new PRDownloaderConfig();

        public Builder setReadTimeout(int millis) {
            config.readTimeout = millis;
            return this;
        }

        public Builder setConnectTimeout(int millis) {
            config.connectTimeout = millis;
            return this;
        }

        public PRDownloaderConfig build() {
            return config;
        }
    }
}
