package discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.Log;
import utils.Threading;

/**
 * Listens for the announcements the servers multicast: each datagram is "domain:service", a tab,
 * and the service's URI.
 */
public class Discovery {

	static final int MAX_DATAGRAM_SIZE = 65536;
	static final String DELIMITER = "\t";

	private static final Map<String, Map<URI, Long>> knownUris = new ConcurrentHashMap<>();
	private static MulticastSocket socket;

	/**
	 * Joins the group on the interface of the local host's address and records what is heard
	 * there, until stopAnnounceAndDiscovery().
	 */
	public static synchronized void startDiscovery(InetSocketAddress group) throws IOException {
		// A new start forgets the URIs that an earlier start heard.
		knownUris.clear();
		final MulticastSocket ms = new MulticastSocket(group.getPort());
		ms.joinGroup(group, NetworkInterface.getByInetAddress(InetAddress.getLocalHost()));
		// This is set only once the join has succeeded, so stopAnnounceAndDiscovery() always
		// closes a socket that is in the group.
		socket = ms;
		Threading.newThread(true, () -> {
			DatagramPacket pkt = new DatagramPacket(new byte[MAX_DATAGRAM_SIZE], MAX_DATAGRAM_SIZE);
			while (!ms.isClosed()) {
				try {
					// receive() shrinks the packet's length to the datagram it got. Resetting it
					// before each receive keeps a longer datagram from being cut to the previous
					// one's length.
					pkt.setLength(MAX_DATAGRAM_SIZE);
					ms.receive(pkt);
					String[] msg = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.UTF_8).split(DELIMITER);
					// A datagram without exactly one tab is dropped. A malformed URI throws and is
					// only logged.
					if (msg.length == 2)
						knownUris.computeIfAbsent(msg[0], k -> new ConcurrentHashMap<>()).put(URI.create(msg[1]), System.currentTimeMillis());
				} catch (Exception e) {
					// Closing the socket makes receive() throw; that exception ends the loop
					// quietly instead of being logged.
					if (!ms.isClosed())
						Log.Log.fine("Discovery: " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Each "domain:service" heard, with its URIs and when each was last heard.
	 */
	public static Map<String, Map<URI, Long>> knownUrisOf() {
		return knownUris;
	}

	public static synchronized void stopAnnounceAndDiscovery() {
		if (socket != null)
			socket.close();
		socket = null;
	}
}
