/*
 * Mutable state for one download: its URL, target file name, open response stream, byte counts,
 * percent progress, last error text, listener and final file path. The source fills in the stream
 * and length, the download loop updates the loaded count, and listeners read the fields back.
 */
package com.selreren.ws.utils.update.down;

import java.io.InputStream;

public class DownloadInfo {

    /**
     * Default error text, replaced by the HTTP status message or an exception message when a
     * download fails.
     */
    private String error = "下载失败";
    private String url;
    private String fileName;
    private InputStream inputStream;

    private long contentLenght;
    private long loadLenghtt;
    private int progress;
    private DownLoadListener listener;
    private String downLoadFilePath;
    private int notificationId;

    public DownloadInfo(String url) {
        this.url = url;
        // The notification id comes from the URL's hash, so the same URL always reuses one
        // notification; setUrl later does not change it.
        notificationId = url.hashCode();
    }

    public DownloadInfo(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
        notificationId = url.hashCode();
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getDownLoadFilePath() {
        return downLoadFilePath;
    }

    public void setDownLoadFilePath(String downLoadFilePath) {
        this.downLoadFilePath = downLoadFilePath;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public DownLoadListener getListener() {
        return listener;
    }

    public void setListener(DownLoadListener listener) {
        this.listener = listener;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public long getContentLenght() {
        return contentLenght;
    }

    public void setContentLenght(long contentLenght) {
        this.contentLenght = contentLenght;
    }

    public long getLoadLenghtt() {
        return loadLenghtt;
    }

    public void setLoadLenghtt(long loadLenghtt) {
        this.loadLenghtt = loadLenghtt;
        // Progress is recomputed on every update as a whole percent, multiplying before dividing
        // so integer division keeps precision: 5120 of 20480 bytes gives 512000 / 20480 = 25, and
        // 1023 of 2048 gives 49, truncated.
        progress = (int) (loadLenghtt * 100 / contentLenght);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public String toString() {
        return "DownloadInfo{" +
                "fileName='" + fileName + '\'' +
                ", contentLenght=" + contentLenght +
                ", loadLenghtt=" + loadLenghtt +
                ", progress=" + progress +
                '%' +
                '}';
    }
}
