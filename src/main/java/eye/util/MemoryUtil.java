package eye.util;

import eye.util.logging.Log;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Timer;
import java.util.TimerTask;

public class MemoryUtil {
	private static final long MB = 1024 * 1024;
	private static Timer monitor;

	/** Logs a memory report every period, from now until the program ends (once started, later calls do nothing) */
	public static synchronized void addMemoryMonitor(long periodMillis) {
		if (monitor != null) {
			return;
		}
		monitor = new Timer("memory-monitor", true);
		monitor.schedule(new TimerTask() {
			@Override
			public void run() {
				Log.info(memoryReport("; "), "memory");
			}
		}, 0, periodMillis);
	}

	/** The heap use and the use of each memory pool, the lines joined by the separator */
	public static String memoryReport(String separator) {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		StringBuilder b = new StringBuilder();
		b.append("Heap used ").append((total - free) / MB).append("MB of ").append(total / MB).append("MB (max ")
				.append(runtime.maxMemory() / MB).append("MB)");
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			MemoryUsage usage = pool.getUsage();
			if (usage == null) {
				continue;
			}
			b.append(separator).append(pool.getName()).append(": ").append(usage.getUsed() / MB).append("MB of ")
					.append(usage.getCommitted() / MB).append("MB");
		}
		return b.toString();
	}
}
