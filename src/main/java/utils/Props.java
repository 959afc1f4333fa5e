package utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import tests.deployment.PropKeys;

/**
 * The properties of the image under test, loaded once from its messages.props.
 */
public class Props {
	private static final Properties props = new Properties();

	public static void load(String filename) throws IOException {
		try (InputStream in = new FileInputStream(filename)) {
			// Cleared only once the file has opened, so a missing file keeps the previous
			// properties.
			props.clear();
			props.load(in);
		}
	}

	public static String get(String key, String dflt) {
		// An absent key gives dflt; a key present with an empty value gives "".
		return props.getProperty(key, dflt);
	}

	/**
	 * An unset key gives "", so the value can be appended to a command line.
	 */
	public static String get(PropKeys key) {
		return get(key.toString(), "");
	}

	public static String stringValue(String key, String dflt) {
		String value = props.getProperty(key);
		// Unlike get(), an empty value also gives the default.
		return value == null || value.isEmpty() ? dflt : value;
	}

	public static int intValue(String key, int dflt) {
		// A value that is not a number throws NumberFormatException.
		return Integer.parseInt(stringValue(key, Integer.toString(dflt)));
	}
}
