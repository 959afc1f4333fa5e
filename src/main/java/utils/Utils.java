/*
 * Formats a 2-D int array as nested rows, such as [[1, 2], [3]].
 */
package utils;

import java.util.Arrays;

public class Utils {

	public static String arrayToString(int[][] a) {
		return Arrays.deepToString(a);
	}
}
