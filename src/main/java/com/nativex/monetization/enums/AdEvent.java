package com.nativex.monetization.enums;

/** The events a placement reports to its listener while it is fetched, shown and closed. */
public enum AdEvent {
	FETCHED,
	DISPLAYED,
	NO_AD,
	DOWNLOADING,
	ERROR,
	BEFORE_DISPLAY,
	USER_NAVIGATES_OUT_OF_APP,
	DISMISSED,
	EXPIRED,
	ALREADY_FETCHED,
	ALREADY_SHOWN
}
