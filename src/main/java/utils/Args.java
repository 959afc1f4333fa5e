package utils;

/**
 * Reads the command line flags, such as "-sleep 5". A flag that is absent gives the default.
 */
public class Args {

	private static int indexOf(String[] args, String flag) {
		// When a flag is repeated, its first occurrence wins.
		for (int i = 0; i < args.length; i++)
			if (args[i].equals(flag))
				return i;
		return -1;
	}

	public static String valueOf(String[] args, String flag, String dflt) {
		int i = indexOf(args, flag);
		// A flag given last with no value after it gives the default, e.g. "-sleep" alone.
		return i >= 0 && i + 1 < args.length ? args[i + 1] : dflt;
	}

	public static int valueOf(String[] args, String flag, int dflt) {
		// A value that is not a number, e.g. "-sleep x", throws NumberFormatException.
		return Integer.parseInt(valueOf(args, flag, Integer.toString(dflt)));
	}

	/**
	 * A boolean flag with no true or false after it, such as "-ft.jdoe", reads as true.
	 */
	public static boolean valueOf(String[] args, String flag, boolean dflt) {
		int i = indexOf(args, flag);
		if (i < 0)
			return dflt;
		// Only "true" or "false", in any case, is consumed. Any other following word, such as
		// another flag, is left alone and the flag reads true.
		if (i + 1 < args.length && (args[i + 1].equalsIgnoreCase("true") || args[i + 1].equalsIgnoreCase("false")))
			return Boolean.parseBoolean(args[i + 1]);
		return true;
	}
}
