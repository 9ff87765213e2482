/*
 * Opens a download's data stream and records it in the given DownloadInfo.
 */
package com.selreren.ws.utils.update.down;

/**
 *
 * 进行下载
 */

public interface Source  {

    boolean buildStream(DownloadInfo info) throws Exception;
}
