/*
 * Supplies an image name and creates named containers on a network.
 */
package docker;

public interface ContainerFactory {
	String image();
	
	Container createContainer( String name, String network, boolean privileged );
	
	Container createContainer( String name, String network, String command, String... args); 
}
