package utils;

public class Sleep {

	/**
	 * With show, counts the seconds down on the console.
	 */
	public static void seconds(int n, boolean show) {
		for (int i = n; i > 0; i--) {
			if (show)
				System.out.print("\rSleeping: " + i + "s ");
			ms(1000);
		}
		// The countdown line is wiped only if something was printed.
		if (show && n > 0)
			System.out.print("\r              \r");
	}

	public static void ms(long n) {
		try {
			Thread.sleep(n);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so each later sleep returns at once and seconds()
			// finishes quickly.
			Thread.currentThread().interrupt();
		}
	}
}
