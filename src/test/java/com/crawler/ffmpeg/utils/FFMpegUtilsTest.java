/*
 * Tests FFMpegUtils against a real ffmpeg. A 320x240 two-second clip is made once per class, and
 * each conversion writes into target/test-media. Results are checked by reading them back with
 * parseVideo or parseAudio, so a test passes only when the writer and the parser agree.
 */
package com.crawler.ffmpeg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crawler.TestMedia;
import com.crawler.ffmpeg.bean.Audio;
import com.crawler.ffmpeg.bean.Video;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class FFMpegUtilsTest {

	private static String clip;

	@BeforeClass
	public static void makeClip() throws Exception {
		clip = TestMedia.video("source.mp4", "320x240").getPath();
	}

	private static String out(String name) {
		return new File(TestMedia.DIR, name).getPath();
	}

	@Test
	public void videoTransferTurnsTheFramesOfARotatedVideo() throws Exception {
		Video video = FFMpegUtils.parseVideo(clip);
		// Without rotation the destination size is the source's, 320x240.
		assertEquals("320x240", video.getDestResolution());
		video.setRotate(90);
		// rotate was changed, so the size must be recomputed: with 90, "320x240" splits and swaps
		// to "240x320".
		video.setDestResolution();

		// getTranspose gives transpose=1 for 90, so the frames themselves are turned and the
		// output parses as 240x320.
		FFMpegUtils.videoTransfer(clip, out("turned.mp4"), video.getDestResolution(), video.getTranspose());

		Video turned = FFMpegUtils.parseVideo(out("turned.mp4"));
		assertEquals("240x320", turned.getResolution());
		assertEquals("h264", turned.getVideoFormat());
		assertEquals("aac", turned.getAudioFormat());
	}

	@Test
	public void resizeWritesTheResolutionGiven() throws Exception {
		new File(out("small.mp4")).delete(); // resize does not overwrite
		FFMpegUtils.resize(clip, out("small.mp4"), "100k", "160x120");

		assertEquals("160x120", FFMpegUtils.parseVideo(out("small.mp4")).getResolution());
	}

	@Test(expected = RuntimeException.class)
	public void aRunWhoseLastLineIsAnErrorFails() throws Exception {
		// ffmpeg reads -not-a-path as an unknown option rather than as an output file, so the run
		// ends in an error.
		FFMpegUtils.resize(clip, "-not-a-path", "100k", "160x120");
	}

	@Test
	public void audioTransferSetsTheBitRate() throws Exception {
		FFMpegUtils.audioTransfer(TestMedia.audio("long.mp3").getPath(), out("low.mp3"), 32000, 22050);

		Audio audio = FFMpegUtils.parseAudio(out("low.mp3"));
		// Requested at 32000 bit/s, the bit rate is read back in kb/s as 32.
		assertEquals(32, audio.getBitRate());
		assertEquals(3, audio.getDuration());
		assertEquals("mp3", audio.getFormat());
	}

	@Test
	public void toLibxvidWritesAnMpeg4CopyBeside() throws Exception {
		String copy = FFMpegUtils.toLibxvid(clip);

		// The copy is placed beside the source: source.mp4 becomes source.tmp.mp4.
		assertEquals(out("source.tmp.mp4"), copy);
		assertEquals("mpeg4", FFMpegUtils.parseVideo(copy).getVideoFormat());
	}

	@Test
	public void screenCutAndMarkText() throws Exception {
		TestMedia.ffmpeg("black.mp4", "-f", "lavfi", "-i", "color=black:size=160x120:rate=10:duration=2", "-pix_fmt", "yuv420p");
		// The text holds an apostrophe and a colon, both of which ffmpeg's filter syntax treats
		// specially.
		FFMpegUtils.markText(out("black.mp4"), out("marked.mp4"), "IT'S 1:0", 10, 40, 40);

		FFMpegUtils.makeScreenCut(out("marked.mp4"), out("marked.jpg"), "160x120", null);

		BufferedImage frame = ImageIO.read(new File(out("marked.jpg")));
		assertEquals(160, frame.getWidth());
		int bright = 0;
		for (int x = 0; x < 160; x++) {
			// On a black clip only the drawn text can be bright. A pixel counts when its blue
			// channel is above 200 along row 60, the middle of the 120 rows.
			bright += (frame.getRGB(x, 60) & 0xff) > 200 ? 1 : 0;
		}
		assertTrue("white text drawn across the middle", bright > 5);
	}

	@Test
	public void processAviScalesThroughMencoder() throws Exception {
		String big = TestMedia.video("big.mp4", "640x480").getPath();
		Process process = FFMpegUtils.processAvi(big, out("mencoded.avi"));
		// Draining stdout before waitFor keeps the child from blocking on a full pipe.
		process.getInputStream().transferTo(System.out);
		process.waitFor();

		// The 640x480 source must come out as 320x240.
		assertEquals("320x240", FFMpegUtils.parseVideo(out("mencoded.avi")).getResolution());
	}
}
