/*
 * Copies messages.props out of the image into a temporary file, loads it into the shared Props,
 * and reports which expected keys it lacks. Later tests read their settings from those loaded
 * Props.
 */
package tests.deployment;

import docker.Docker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tests.BaseTest;
import tests.TestFailedException;

import utils.Props;

/**
 * Loads the image's properties file and checks that it has every key: those of PropKeysV1 for the
 * first project, of PropKeys otherwise.
 */
@BaseTest.MandatoryTest
public class ImageProperties extends BaseTest {

	public static final String PROPS_PATH_IMAGE = "/home/sd/messages.props";

	final boolean v1;

	public ImageProperties(boolean v1) {
		this.v1 = v1;
	}

	@Override
	protected void prepare() throws Exception {
		printf("Checking %s in image...\n", PROPS_PATH_IMAGE);
	}

	@Override
	protected void execute() throws Exception {
		// docker cp needs a local target, so a temporary file holds the copy. It is deleted in
		// finally whether or not the load worked.
		File props = File.createTempFile("messages", ".props");
		try {
			Docker.get().copyBinaryFile(image(), PROPS_PATH_IMAGE, props.getPath());
			Props.load(props.getPath());
		} catch (Exception e) {
			throw new TestFailedException("Cannot read " + PROPS_PATH_IMAGE + " from image... : " + e.getMessage());
		} finally {
			props.delete();
		}

		List<String> missing = new ArrayList<>();
		// The null default tells an absent key from one set to an empty value, and an empty value
		// counts as present.
		for (Enum<?> key : v1 ? PropKeysV1.values() : PropKeys.values())
			if (Props.get(key.toString(), null) == null)
				missing.add(key.toString());

		if (!missing.isEmpty())
			throw new TestFailedException("Missing keys in " + PROPS_PATH_IMAGE + " : " + missing);
	}
}
