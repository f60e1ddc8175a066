/*
 * Builds test inputs: gradient images encoded by ImageIO, clips written into target/test-media by
 * an external ffmpeg process, multipart uploads backed by DiskFileItem, and a count of this
 * process's open descriptors. Every ffmpeg call goes through one helper, which throws when ffmpeg
 * exits with a non-zero status. ffmpeg must be on the PATH, and openHandles needs Linux's /proc.
 */
package com.crawler;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * Media the tests make: images drawn with ImageIO, audio and video from ffmpeg's lavfi sources.
 */
public class TestMedia {

	public static final File DIR = new File("target/test-media");

	public static byte[] image(String format, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.RED, width, height, Color.BLUE));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false and writes nothing when no writer handles the format name,
		// which leaves the array empty.
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** A two-second test pattern with a tone, made by ffmpeg. */
	public static File video(String name, String size) throws Exception {
		// Both sources last two seconds; -shortest stops the output when the shorter one ends.
		return ffmpeg(name, "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=15:duration=2",
				"-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-pix_fmt", "yuv420p", "-shortest");
	}

	public static File audio(String name) throws Exception {
		return ffmpeg(name, "-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-ar", "44100");
	}

	public static File ffmpeg(String output, String... args) throws Exception {
		DIR.mkdirs();
		File file = new File(DIR, output);
		// -v error keeps only error output, and -y overwrites an existing output, so reruns can
		// reuse the same names.
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		cmd.add(file.getPath());
		// inheritIO sends ffmpeg's output to the test console, so the process never stalls on an
		// unread pipe.
		Process process = new ProcessBuilder(cmd).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("ffmpeg failed for " + output);
		}
		return file;
	}

	public static CommonsMultipartFile upload(String field, String fileName, byte[] content) throws IOException {
		DIR.mkdirs();
		// With a threshold of 1024 bytes, larger content is written to a file in DIR and smaller
		// content stays in memory.
		DiskFileItem item = new DiskFileItem(field, "application/octet-stream", false, fileName, 1024, DIR);
		try (OutputStream out = item.getOutputStream()) {
			out.write(content);
		}
		return new CommonsMultipartFile(item);
	}

	/** How many files this JVM holds open whose path contains the given name, read from /proc/self/fd. */
	public static int openHandles(String name) throws IOException {
		int count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Each entry is a symbolic link to an open file's path; the match is by substring,
				// so "a.mp4" also counts "aa.mp4".
				count += Files.readSymbolicLink(fd.toPath()).toString().contains(name) ? 1 : 0;
			} catch (NoSuchFileException closed) {
				// the descriptor that listed the folder
			}
		}
		return count;
	}

	public static CommonsMultipartFile upload(String field, File file) throws IOException {
		return upload(field, file.getName(), Files.readAllBytes(file.toPath()));
	}
}
