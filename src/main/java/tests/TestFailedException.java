package tests;

/**
 * A check that failed: the server's answer differs from what the tester expects.
 */
public class TestFailedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so a check can throw it from any method; test() records it as FAILED.
	 */
	public TestFailedException(String msg) {
		super(msg);
	}
}
