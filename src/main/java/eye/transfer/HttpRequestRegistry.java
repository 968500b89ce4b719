package eye.transfer;

import eye.util.logging.Log;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Remembers the HTTP request each thread has in flight, so that canceling a
 * task can abort it.
 */
public class HttpRequestRegistry {

	private static final ConcurrentHashMap<Thread, HttpRequestBase> calls = new ConcurrentHashMap<>();

	public static void addCall(HttpRequestBase request) {
		calls.put(Thread.currentThread(), request);
	}

	public static void clear() {
		calls.clear();
	}

	/** aborts the request the thread is waiting on, if any */
	public static void interupt(Thread thread) {
		if (thread == null) {
			return;
		}
		HttpRequestBase request = calls.remove(thread);
		if (request != null) {
			try {
				request.abort();
			} catch (Throwable e) {
				Log.config(e, "control.flow");
			}
		}
	}

	public static void removeCall() {
		calls.remove(Thread.currentThread());
	}
}
