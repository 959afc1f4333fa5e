/*
 * Creates a thread with the given daemon flag, left unstarted; callers start it.
 */
package utils;

public class Threading {

	public static Thread newThread(boolean daemon, Runnable r) {
		Thread th = new Thread(r);
		th.setDaemon(daemon);
		return th;
	}
}
