/*
 * Asks the engine for its CPU count only to prove that it answers. Being mandatory, it runs even
 * when -test skips ahead, and any failure becomes a TestFailedException.
 */
package tests.deployment;

import docker.Docker;

import tests.BaseTest;
import tests.TestFailedException;

/**
 * Checks that the docker engine answers.
 */
@BaseTest.MandatoryTest
public class DockerConnection extends BaseTest {

	@Override
	protected void prepare() throws Exception {
		printf("Checking docker connection...\n");
	}

	@Override
	protected void execute() throws Exception {
		try {
			Docker.get().cpus();
		} catch (Exception e) {
			throw new TestFailedException("Cannot connect to the docker engine... : " + e.getMessage());
		}
	}
}
