/*
 * Stand-in for a class of Baidu's download SDK (not served by any registry): the ranges of a
 * task's file and how far each is written.
 */
package com.baidu.down.request.task;

import java.util.Map;
import java.util.TreeMap;

public class RangeRecord {
	/** start of each range: {end (exclusive), written up to} */
	private final TreeMap<Long, long[]> ranges = new TreeMap<Long, long[]>();

	/** One range over the whole file; a length below 0 is unknown. */
	public RangeRecord(long length) {
		ranges.put(0L, new long[] { length < 0 ? Long.MAX_VALUE : length, 0 });
	}

	private synchronized long[] range(long pos) {
		Map.Entry<Long, long[]> entry = ranges.floorEntry(pos);
		return entry != null ? entry.getValue() : ranges.firstEntry().getValue();
	}

	/** @return the end of the range that holds start, Long.MAX_VALUE when it is unknown */
	public long b(long start) {
		return range(start)[0];
	}

	/** @return how far the range that holds start is written */
	public long c(long start) {
		return range(start)[1];
	}

	/** Records the bytes from start to end as written where they join what is written. */
	public synchronized void a(long start, long end) {
		long[] range = range(start);
		if (start <= range[1] && end > range[1]) {
			range[1] = end;
		}
	}
}
