package sd2223.trab1.api;

import java.util.Objects;

/**
 * A message posted by user@domain. A new message is stamped with the current time, which the
 * server replaces with its own.
 */
public class Message implements Comparable<Message> {
	private long id;
	private String user;
	private String domain;
	private long creationTime;
	private String text;

	public Message() {
		// This stamp stands until setCreationTime() is called, as when the server's time is copied
		// in.
		this.creationTime = System.currentTimeMillis();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String fullUser() {
		// A missing user or domain shows as "null", e.g. "null@null".
		return user + "@" + domain;
	}

	/**
	 * The creation time is left out: the tester's copy learns the server's time only after it
	 * compares the two.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Message))
			return false;
		Message other = (Message) obj;
		return id == other.id && Objects.equals(user, other.user) && Objects.equals(domain, other.domain)
				&& Objects.equals(text, other.text);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals(), so equal messages hash alike.
		return Objects.hash(id, user, domain, text);
	}

	@Override
	public int compareTo(Message other) {
		// Orders by time, with the id breaking ties. equals() ignores the time, so two equal
		// messages with different times compare as unequal.
		int res = Long.compare(creationTime, other.creationTime);
		return res != 0 ? res : Long.compare(id, other.id);
	}

	@Override
	public String toString() {
		return "Message [id=" + id + ", user=" + user + ", domain=" + domain + ", creationTime=" + creationTime
				+ ", text=" + text + "]";
	}
}
