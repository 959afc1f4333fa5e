package docker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The docker engine, through the docker command line found on the PATH.
 */
public class Docker {

	private static Docker instance;

	public static synchronized Docker get() {
		if (instance == null)
			instance = new Docker();
		return instance;
	}

	/**
	 * Runs "docker args...", with standard output and error together, and returns that output.
	 * Throws, with the output as message, when the command fails.
	 */
	static String run(String... args) {
		List<String> cmd = new ArrayList<>();
		cmd.add("docker");
		cmd.addAll(Arrays.asList(args));
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// The output is read to its end before waitFor(), so a process that fills its pipe is
			// never left waiting for a reader.
			String out = new String(p.getInputStream().readAllBytes());
			// Any nonzero exit code throws, even when the output looks fine.
			if (p.waitFor() != 0)
				throw new IllegalStateException(String.join(" ", cmd) + " : " + out.trim());
			return out;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(String.join(" ", cmd) + " : " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the command and returns its output lines, none when it fails.
	 */
	private static List<String> lines(String... args) {
		try {
			// Lines are trimmed and blank lines dropped, so an empty result means no ids or a
			// failed command.
			return run(args).lines().map(String::trim).filter(s -> !s.isEmpty()).toList();
		} catch (IllegalStateException e) {
			return List.of();
		}
	}

	/**
	 * The number of CPUs the engine has; throws when the engine does not answer.
	 */
	public int cpus() {
		return Integer.parseInt(run("info", "--format", "{{.NCPU}}").trim());
	}

	public boolean validImage(String image) {
		// An image named without a tag also matches its ":latest" tag, e.g. "sd2223-tp1-sol"
		// matches "sd2223-tp1-sol:latest". A tagged name matches only itself.
		return lines("images", "--format", "{{.Repository}}:{{.Tag}}").stream()
				.anyMatch(s -> s.equals(image) || s.equals(image + ":latest"));
	}

	private void removeAll(List<String> ids) {
		// With no ids there is nothing to remove and no command is run.
		if (ids.isEmpty())
			return;
		List<String> args = new ArrayList<>(List.of("rm", "-f"));
		args.addAll(ids);
		// Failures are ignored through lines().
		lines(args.toArray(new String[0]));
	}

	public void killByImage(String image) {
		removeAll(lines("ps", "-a", "-q", "--filter", "ancestor=" + image));
	}

	public void killNamed(String... names) {
		for (String name : names)
			removeAll(lines("ps", "-a", "-q", "--filter", "name=" + name));
	}

	/**
	 * Copies a file out of the image, through a container created for that and then removed.
	 */
	public void copyBinaryFile(String image, String pathInImage, String localFile) {
		String id = run("create", image).trim();
		try {
			run("cp", id + ":" + pathInImage, localFile);
		} finally {
			// The container is removed even when the copy fails, and a failed removal is ignored
			// so it cannot replace the copy's exception.
			lines("rm", "-f", id);
		}
	}
}
