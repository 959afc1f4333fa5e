package sd2223.trab1.api;

/**
 * A user of a domain; name, pwd, displayName and domain travel as JSON properties.
 */
public class User implements Comparable<User> {
	private String name;
	private String pwd;
	private String displayName;
	private String domain;

	public User() {
	}

	/**
	 * A copy field by field; the strings are shared, which is harmless since they are immutable.
	 */
	public User(User other) {
		this.name = other.name;
		this.pwd = other.pwd;
		this.displayName = other.displayName;
		this.domain = other.domain;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * The name as other domains know it: name@domain.
	 */
	public String fullName() {
		return name + "@" + domain;
	}

	/**
	 * Orders by every field, so sets of users compare all of them.
	 */
	@Override
	public int compareTo(User other) {
		// Compares the toString() text, so the name decides first and the password takes part too.
		// Changing toString() changes this order.
		return toString().compareTo(other.toString());
	}

	@Override
	public String toString() {
		return "User [name=" + name + ", pwd=" + pwd + ", displayName=" + displayName + ", domain=" + domain + "]";
	}
}
