/*
 * Starts a container from the image under test running java -version and fails unless, after the
 * sleep, its logs contain openjdk.
 */
package tests.deployment;

import docker.Container;

import tests.BaseTest;
import tests.TestFailedException;

import utils.Log;

public class DockerRunContainer extends BaseTest {
	
	
	
	private static final String DOCKER_CMD = "java -version";

	@Override
	protected void prepare() throws Exception {
		printf("Testing: Running container with supplied image [executing: %s]\n", DOCKER_CMD);
	}

	@Override
	protected void execute() throws Exception {

		Container java1 = super.createContainer( "", "", false)
				.start(image(), DOCKER_CMD);
		
		sleep( true);

		Log.Log.fine(java1.logs());

		if( ! java1.logs().contains("openjdk")) 
			throw new TestFailedException("java (openjdk) failed to execute...");
	}
	
}
