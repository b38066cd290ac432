/*
 * Turns a millisecond count into zero-padded clock text for display, and gives a dash placeholder
 * for any negative input.
 */
package com.telveza.utils;

public class Utils {
	// return string containing time as minutes & seconds
	public static String FormatTimeToString_MinSec(int timeInMillisecond) {
		String strTime;
		if (timeInMillisecond < 0) {
			strTime = "--:--";
		} else {
			int seconds = timeInMillisecond/1000;
			int minutes = seconds / 60;
			// Minutes do not wrap at 60, so 3,725,000 ms gives 62 minutes and 5 seconds, shown as
			// "62:05".
			seconds = seconds % 60;
			
			strTime = (minutes < 10 ? "0":"") + minutes + ":" +
			(seconds < 10 ? "0":"") + seconds;
		}
		
		return strTime;
	}
	
	// return string containing time as minutes, seconds & milliseconds
	public static String FormatTimeToString_MinSecMilli(int timeInMillisecond) {
		String strTime;
		if (timeInMillisecond < 0) {
			strTime = "--:--:--";
		} else {
			int seconds = timeInMillisecond/1000;
			int milliseconds = timeInMillisecond % 1000;
			int minutes = seconds / 60;
			seconds = seconds % 60;
			
			// Milliseconds are padded to three digits, so 61,005 ms gives "01:01:005".
			strTime = (minutes < 10 ? "0":"") + minutes + ":" +
			(seconds < 10 ? "0":"") + seconds + ":" +
			(milliseconds < 100 ? milliseconds < 10 ? "00":"0":"") + milliseconds;
		}
		
		return strTime;
	}

}
