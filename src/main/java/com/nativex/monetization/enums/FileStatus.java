package com.nativex.monetization.enums;

/** Where a cached offer file stands: being downloaded, on disk, or failed. */
public enum FileStatus {
	STATUS_DOWNLOADING,
	STATUS_READY,
	STATUS_FAILED
}
