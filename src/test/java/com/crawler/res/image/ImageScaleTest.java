/*
 * Checks ImageScale and Image on files written to TestMedia.DIR: JPEG, PNG and animated GIF
 * resizing with a zero limit leaving that side unbounded, the original bytes returned when no
 * shrink is needed, and Image lowering JPEG size to meet a byte limit. Each test also checks with
 * TestMedia.openHandles that no file is left open.
 */
package com.crawler.res.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crawler.TestMedia;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.summercool.image.AnimatedGifEncoder;
import org.summercool.image.GifDecoder;

public class ImageScaleTest {

	/**
	 * Creates the folder first, since any test may run before another has made it.
	 */
	private static File write(String name, byte[] content) throws Exception {
		TestMedia.DIR.mkdirs();
		File file = new File(TestMedia.DIR, name);
		Files.write(file.toPath(), content);
		return file;
	}

	@Test
	public void jpegIsScaledToFitBothLimits() throws Exception {
		File src = write("wide.jpg", TestMedia.image("jpg", 800, 400));
		File dest = new File(TestMedia.DIR, "wide_small.jpg");

		// 800 by 400 into 200 by 200: the width limit gives a 0.25 factor and 100 high, while the
		// height limit alone would allow 400 wide, so width binds.
		ImageScale.resize(src, dest, 200, 200);

		BufferedImage image = ImageIO.read(dest);
		assertEquals(200, image.getWidth());
		assertEquals(100, image.getHeight());
		assertEquals(0, TestMedia.openHandles(dest.getName()));
	}

	@Test
	public void pngIsScaledOrKeptAsItIs() throws Exception {
		byte[] png = TestMedia.image("png", 400, 300);
		File src = write("plain.png", png);

		// A zero width leaves only the height limit: 150/300 is 0.5, so 400 becomes 200.
		BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(ImageScale.resize(src, 0, 150, ImageScale.TYPE_PNG).toByteArray()));

		assertEquals(200, scaled.getWidth());
		assertEquals(150, scaled.getHeight());
		// Limits above both sides give back the source bytes unchanged, so there is no upscaling
		// or re-encoding.
		assertArrayEquals(png, ImageScale.resize(src, 500, 500, ImageScale.TYPE_PNG).toByteArray());
		assertEquals(0, TestMedia.openHandles(src.getName()));
	}

	@Test
	public void gifKeepsEveryFrameAndDelay() throws Exception {
		File src = new File(TestMedia.DIR, "moving.gif");
		// Builds a three-frame 100 by 80 GIF, every frame at delay 120.
		AnimatedGifEncoder encoder = new AnimatedGifEncoder();
		encoder.start(src.getPath());
		encoder.setDelay(120);
		for (Color color : new Color[] { Color.RED, Color.GREEN, Color.BLUE }) {
			BufferedImage frame = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
			frame.getGraphics().setColor(color);
			frame.getGraphics().fillRect(0, 0, 100, 80);
			encoder.addFrame(frame);
		}
		encoder.finish();

		// A zero height leaves only the width limit; getType picks the GIF path from the file.
		ByteArrayOutputStream out = ImageScale.resize(src, 50, 0, ImageScale.getType(src));

		GifDecoder decoder = new GifDecoder();
		// The decoder's read returns 0 when the GIF decoded.
		assertEquals(0, decoder.read(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(3, decoder.getFrameCount());
		// Half of 100 by 80 is 50 by 40, checked on the last frame.
		assertEquals(50, decoder.getFrame(2).getWidth());
		assertEquals(40, decoder.getFrame(2).getHeight());
		assertEquals(120, decoder.getDelay(1));
		// A width above 100 passes the GIF through at its exact source length.
		assertEquals(src.length(), ImageScale.resize(src, 500, 0, ImageScale.TYPE_GIF).size());
		assertEquals(0, TestMedia.openHandles(src.getName()));
	}

	@Test
	public void imageLowersJpegQualityUntilUnderTheSizeLimit() throws Exception {
		// Seeded noise is reproducible and compresses poorly, so the JPEG is large and any quality
		// drop shows in its size.
		BufferedImage noise = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 400; y++) {
				noise.setRGB(x, y, random.nextInt());
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(noise, "jpg", jpeg);
		Image image = new Image(TestMedia.upload("image", "noise.jpg", jpeg.toByteArray()));

		// A zero size limit gives the unrestricted size, which the next call undercuts by one byte
		// to force a smaller encoding.
		int unlimited = image.resize(400, 0, 0).size();
		int limited = image.resize(400, 0, unlimited - 1).size();
		// The temp copy must be removed before the handle check on the upload's name.
		image.removeTemp();
		assertEquals(0, TestMedia.openHandles(image.getFullName()));

		assertEquals(ImageScale.TYPE_JPEG, image.getType());
		assertTrue(limited < unlimited);
	}
}
