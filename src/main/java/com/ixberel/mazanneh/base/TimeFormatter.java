package com.ixberel.mazanneh.base;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a moment as local date and time, year/month/day hour:minute.
 */
public class TimeFormatter {
	private final Long millis;

	public TimeFormatter(Long millis) {
		this.millis = millis;
	}

	public String format() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(millis));
	}
}
