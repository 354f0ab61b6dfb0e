/*
 * Downloads an offer's files on the calling thread and reports each download to a progress
 * listener by id. download() skips files that are known ready and still on disk, loads the rest
 * one by one and tells the caller whether all of them ended READY. A failed copy marks every
 * running record with the same md5 as FAILED and drops its record. The methods that touch shared
 * state hold this object's lock, and Java locks are reentrant, so a listener that calls back on
 * the same thread during load() does not block.
 */
package com.nativex.monetization.managers;

import android.content.Context;

import com.nativex.common.CommonUtils;
import com.nativex.download.ProgressListener;
import com.nativex.monetization.enums.FileStatus;
import com.nativex.monetization.listeners.DownloadStatusUpdater;
import com.nativex.monetization.models.CacheFile;
import com.nativex.monetization.models.FileRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Caches the offers' files in the app's cache folder, each as md5.ext. Downloads are kept by id
 * while they run; their status is written by a DownloadStatusUpdater.
 */
public class DownloadManager {
	private static DownloadManager				instance;
	/**
	 * Running downloads keyed by id, so the listener can map an id back to its file through
	 * getCacheFile.
	 */
	private final Map<Integer, FileRecord>	downloads	= new HashMap<Integer, FileRecord>();
	/**
	 * Files known to be READY; updateStatus keeps this set in step with each file's status.
	 */
	private final Set<CacheFile>					readyFiles	= new HashSet<CacheFile>();
	private final ProgressListener				progressListener	= new DownloadStatusUpdater();
	private int															lastId;

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * Downloads the files that are not cached yet, one after another.
	 * 
	 * @return true when every file is ready
	 */
	public synchronized boolean download(Context context, List<CacheFile> files) {
		boolean ready = true;
		for (CacheFile file : files) {
			// Both checks are needed: a file deleted from the cache folder is downloaded again
			// even though the set still lists it.
			if (readyFiles.contains(file) && getFile(context, file).exists()) {
				file.setStatus(FileStatus.STATUS_READY);
			} else {
				load(context, file);
			}
			file.setLastAccess(System.currentTimeMillis());
			// For example, statuses READY then FAILED give false; an empty list gives true.
			ready &= file.getStatus() == FileStatus.STATUS_READY;
		}
		return ready;
	}

	private void load(Context context, CacheFile file) {
		// Ids start at 1 and are never reused while this instance lives.
		int id = ++lastId;
		FileRecord record = new FileRecord();
		record.setIndex(id);
		record.setFile(file);
		// The record is stored before onStarted, so the listener can already look the id up.
		downloads.put(id, record);
		progressListener.onStarted(id);
		try {
			InputStream in = new URL(file.getFullUrl()).openStream();
			OutputStream out = new FileOutputStream(getFile(context, file));
			try {
				byte[] buffer = new byte[8192];
				int read;
				// read returns -1 at the end of the stream, which ends the loop; onProgress fires
				// once per chunk of up to 8192 bytes.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
					progressListener.onProgress(id);
				}
			} finally {
				in.close();
				out.close();
			}
			// Reached only when every byte has been written and both streams are closed.
			progressListener.onFinished(id);
		} catch (IOException e) {
			CommonUtils.logError("Download failed: " + file.getFullUrl(), e);
			updateStatus(file.getMd5(), FileStatus.STATUS_FAILED);
			remove(id);
		}
	}

	/** Where the file is cached. */
	public File getFile(Context context, CacheFile file) {
		return new File(getDirectory(context), file.getFileName());
	}

	public File getDirectory(Context context) {
		File directory = new File(context.getCacheDir(), "nativex");
		// Creates the folder when it is missing, on every call, so callers can write into it
		// directly.
		directory.mkdirs();
		return directory;
	}

	/** The file of a running download, or null. */
	public synchronized CacheFile getCacheFile(int downloadId) {
		FileRecord record = downloads.get(downloadId);
		return record == null ? null : record.getFile();
	}

	/**
	 * Matching is by md5, not by id, so every running download of the same file gets the new
	 * status; md5 must not be null.
	 */
	public synchronized void updateStatus(String md5, FileStatus status) {
		for (FileRecord record : downloads.values()) {
			CacheFile file = record.getFile();
			if (md5.equals(file.getMd5())) {
				// Removing first means any status other than READY takes the file out of the ready
				// set.
				readyFiles.remove(file);
				file.setStatus(status);
				if (status == FileStatus.STATUS_READY) {
					readyFiles.add(file);
				}
			}
		}
	}

	public synchronized void remove(int downloadId) {
		downloads.remove(downloadId);
	}
}
