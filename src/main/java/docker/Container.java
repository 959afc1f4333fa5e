package docker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.Sleep;

/**
 * One container, started with start(); an empty name lets docker choose one, and the id it prints
 * is used instead.
 */
public class Container {
	private final String name, network;
	private final boolean privileged;
	/**
	 * Holds the name, or after start() with an empty name, the id docker printed; every command
	 * addresses the container by it.
	 */
	private String ref;
	private int port;

	public Container(String name, String network, boolean privileged) {
		this.name = name;
		this.network = network;
		this.privileged = privileged;
		this.ref = name;
	}

	/**
	 * Runs the command, split into words, detached in a container of the image.
	 */
	public Container start(String image, String command) {
		List<String> args = new ArrayList<>(List.of("run", "-d"));
		if (!name.isEmpty())
			args.addAll(List.of("--name", name, "--hostname", name));
		if (!network.isEmpty()) {
			// Any failed create, such as for a network that already exists, is ignored, so several
			// containers can share one network.
			try {
				Docker.run("network", "create", network);
			} catch (IllegalStateException alreadyThere) {
			}
			args.addAll(List.of("--network", network));
		}
		if (privileged)
			args.add("--privileged");
		args.add(image);
		// Splitting on whitespace means no word can hold a space. A blank command adds no words,
		// because the single empty word is filtered out.
		args.addAll(Arrays.stream(command.trim().split("\\s+")).filter(s -> !s.isEmpty()).toList());
		String id = Docker.run(args.toArray(new String[0])).trim();
		if (name.isEmpty())
			ref = id;
		return this;
	}

	public String name() {
		return ref;
	}

	/**
	 * Standard output and error together.
	 */
	public String logs() {
		return Docker.run("logs", ref);
	}

	public String ip() {
		return Docker.run("inspect", "-f", "{{range .NetworkSettings.Networks}}{{.IPAddress}}{{end}}", ref).trim();
	}

	public void pause() {
		Docker.run("pause", ref);
	}

	public void unpause() {
		Docker.run("unpause", ref);
	}

	public void stop() {
		Docker.run("stop", ref);
	}

	public void restart() {
		Docker.run("restart", ref);
	}

	public void kill() {
		Docker.run("kill", ref);
	}

	public void remove() {
		Docker.run("rm", "-f", ref);
	}

	/**
	 * Drops the traffic that reaches the port inside the container.
	 */
	public void networkingFailureStart(int port) {
		Docker.run("exec", "--privileged", ref, "iptables", "-A", "INPUT", "-p", "tcp", "--dport", "" + port, "-j", "DROP");
		// Remembered so that networkingFailureStop deletes the same rule; only one port is tracked
		// at a time.
		this.port = port;
	}

	/**
	 * Restores the port's traffic after the period.
	 */
	public void networkingFailureStop(int periodMs) {
		// Blocks the caller for the whole period before the rule is removed.
		Sleep.ms(periodMs);
		Docker.run("exec", "--privileged", ref, "iptables", "-D", "INPUT", "-p", "tcp", "--dport", "" + port, "-j", "DROP");
	}
}
