/*
 * Maps download progress callbacks, identified by an integer id, onto the cache file statuses held
 * by the DownloadManager singleton. Each callback looks up the CacheFile for the id and, when it
 * finds one, sets a status keyed by the file's MD5. Start and progress callbacks keep the file
 * downloading; the finish callback marks it ready and then removes the id.
 */
package com.nativex.monetization.listeners;

import com.nativex.download.ProgressListener;
import com.nativex.monetization.models.CacheFile;
import com.nativex.monetization.enums.FileStatus;
import com.nativex.monetization.managers.DownloadManager;

public class DownloadStatusUpdater implements ProgressListener{

    public DownloadStatusUpdater()
    {
    }

    @Override
    public void onStarted(int id) {
        CacheFile cacheFile = DownloadManager.getInstance().getCacheFile(id);

        // An id with no registered cache file, including one already finished and removed, is
        // silently ignored.
        if(cacheFile!=null)
            DownloadManager.getInstance().updateStatus(cacheFile.getMd5(), FileStatus.STATUS_DOWNLOADING);

    }

    @Override
    public void onProgress(int id) {
        CacheFile cacheFile = DownloadManager.getInstance().getCacheFile(id);

        if (cacheFile != null) {
            // A progress callback keeps the file downloading.
            DownloadManager.getInstance().updateStatus(cacheFile.getMd5(), FileStatus.STATUS_DOWNLOADING);
        }
    }

    @Override
    public void onFinished(int id) {
        CacheFile cacheFile = DownloadManager.getInstance().getCacheFile(id);

        if (cacheFile != null) {
            // A finished callback marks the file ready and unregisters the id.
            DownloadManager.getInstance().updateStatus(cacheFile.getMd5(), FileStatus.STATUS_READY);
            DownloadManager.getInstance().remove(id);
        }
    }
}
