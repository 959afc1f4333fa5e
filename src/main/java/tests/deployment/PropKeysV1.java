/*
 * Names the configuration keys for users, feeds and discovery; toString returns the plain constant
 * name.
 */
package tests.deployment;

public enum PropKeysV1 {
	USERS_REST_SERVER_MAINCLASS,
	USERS_REST_PORT,
	USERS_SOAP_SERVER_MAINCLASS,
	USERS_SOAP_PORT,
	USERS_EXTRA_ARGS,
	FEEDS_REST_SERVER_MAINCLASS,
	FEEDS_REST_PORT,
	FEEDS_SOAP_SERVER_MAINCLASS,
	FEEDS_SOAP_PORT,
	FEEDS_EXTRA_ARGS,
	DISCOVERY_MULTICAST_IP,
	DISCOVERY_MULTICAST_PORT
	;
	
    public String toString() {
    	return super.toString();
    }

}
