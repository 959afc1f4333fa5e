package utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock per key, taken when created and released by close(), for try-with-resources.
 */
public class Lock implements AutoCloseable {
	/**
	 * Entries are never removed: there is one lock per distinct key for the life of the JVM.
	 */
	private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

	private final ReentrantLock lock;

	public Lock(String key) {
		lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
		// Blocks until the lock is free. It is reentrant, so the same thread may nest the same
		// key, and each Lock must be closed exactly once.
		lock.lock();
	}

	@Override
	public void close() {
		lock.unlock();
	}
}
