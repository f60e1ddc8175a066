/*
 * Checks that FileUtils throws ResException for paths that climb out of their folder and for
 * copying or moving a missing file.
 */
package com.crawler.res.utils;

import com.crawler.res.common.ResConstant;
import com.crawler.res.exception.ResException;

import org.junit.Test;

public class FileUtilsTest {

	@Test(expected = ResException.class)
	public void aPathThatClimbsOutOfTheServerIsRefused() {
		// The .. segments resolve above the storage root, so the URL must be refused rather than
		// mapped.
		FileUtils.getLocalPath(ResConstant.FILE_SERVER_DOMAIN + "/20260101/../../etc/passwd");
	}

	@Test(expected = ResException.class)
	public void aFileNameThatClimbsOutIsRefused() {
		FileUtils.createTempFile("../escape.txt");
	}

	@Test(expected = ResException.class)
	public void copyOfAMissingFileFails() {
		FileUtils.copy("target/no-such-file", "target/copy");
	}

	@Test(expected = ResException.class)
	public void moveOfAMissingFileFails() {
		FileUtils.move("target/no-such-file", "target/moved");
	}
}
