package com.selreren.ws.utils.update.down;

/**
 *
 * 下载监听
 */

public interface DownLoadListener {

    /**
     * 下载开始
     * @param info
     */
    void onStart(DownloadInfo info);
    /**
     * 下载进度
     * @param info
     */
    void onProgressChange(DownloadInfo info);

    /**
     * 下载失败
     * @param info
     */
    void onError(DownloadInfo info);

    /**
     * 下载完成
     * @param info
     */
    void onCompleted(DownloadInfo info);

}
