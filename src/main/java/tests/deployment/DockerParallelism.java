package tests.deployment;

import docker.Docker;

import tests.BaseTest;

/**
 * Checks that docker has more than one CPU for the parallel workloads.
 */
public class DockerParallelism extends BaseTest {

	@Override
	protected void prepare() throws Exception {
		printf("Checking docker parallelism...\n");
	}

	@Override
	protected void execute() throws Exception {
		int cpus = Docker.get().cpus();
		// Only a warning: one CPU never fails this test.
		if (cpus < 2)
			println("WARNING: docker has only one CPU; the concurrent tests may fail or take longer...");
	}
}
