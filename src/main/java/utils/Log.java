package utils;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tester's logger. Its own handler passes every level, so what it prints follows the level
 * the mains set with -log.
 */
public class Log {
	public static final Logger Log = Logger.getLogger("Log");

	static {
		ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(Level.ALL);
		Log.addHandler(handler);
		// Without parent handlers each record prints once, not again through the root logger's
		// console handler.
		Log.setUseParentHandlers(false);
	}
}
