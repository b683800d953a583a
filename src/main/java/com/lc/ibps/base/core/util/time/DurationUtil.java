/*
 * Formats the wall-clock time elapsed since a start moment as whole milliseconds with an "ms"
 * suffix.
 */
package com.lc.ibps.base.core.util.time;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * 耗时计算
 */
public class DurationUtil {

	private DurationUtil() {
	}

	/**
	 * 从start到现在的耗时，如 "12ms"
	 */
	public static String createStr(LocalDateTime start) {
		// toMillis truncates, so 1.9 ms prints as "1ms".
		return Duration.between(start, LocalDateTime.now()).toMillis() + "ms";
	}
}
