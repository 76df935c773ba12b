/*
 * Checks that FileUtil reads a file's bytes, gzips them, and copies the file, including into
 * directories that do not exist yet.
 */
package com.galdetia.slrad.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class FileUtilTest {

	@Test
	public void readsGzipsAndCopiesAFile() throws Exception {
		byte[] data = new byte[10000];
		Arrays.fill(data, (byte) 'x');
		// A different last byte makes a copy that drops or reorders the tail fail the comparison.
		data[9999] = 'y';
		File dir = Files.createTempDirectory("fileutil").toFile();
		File src = new File(dir, "src.bin");
		Files.write(src.toPath(), data);

		assertArrayEquals(data, FileUtil.getData(src));
		assertArrayEquals(data, new GZIPInputStream(new ByteArrayInputStream(FileUtil.getGzipData(src))).readAllBytes());
		// Neither sub nor dir exists yet, so the copy has to create them.
		File copy = new File(dir, "sub/dir/copy.bin");
		FileUtil.fileCopy(src, copy);
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
		// A bare relative name has no parent directory. It lands in the working directory and is
		// deleted afterwards.
		File bare = new File("copy-" + dir.getName() + ".bin");
		FileUtil.fileCopy(src, bare);
		assertArrayEquals(data, Files.readAllBytes(bare.toPath()));
		bare.delete();
	}
}
