/*
 * Sleeps one second, and on interrupt restores the thread's interrupt flag.
 */
package com.hh.frame.common.util;

public class SleepUtil {

	public static void sleep1000() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
