/*
 * Exercises the controller's upload entry points against local storage. Each test builds media
 * with TestMedia, passes it through uploadLocal, uploadTemp, multiUploadLocal, uploadCertification
 * or imageUpload, then maps the returned URLs back to disk with FileUtils.getLocalPath and checks
 * the stored files. Several tests also ask TestMedia.openHandles whether a stored file is still
 * held open.
 */
package com.crawler.res.common;

import static com.crawler.TestMedia.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.crawler.TestMedia;
import com.crawler.res.exception.ResException;
import com.crawler.res.utils.FileUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class UploaderBaseControllerTest {

	/**
	 * An empty anonymous subclass, so only the base class's own upload code runs.
	 */
	private final UploaderBaseController controller = new UploaderBaseController() {
	};

	/**
	 * ImageIO.read gives null when no reader fits the file, so a stored file that is not an image
	 * fails at the caller's first getWidth.
	 */
	private static BufferedImage read(String url) throws Exception {
		return ImageIO.read(new File(FileUtils.getLocalPath(url)));
	}

	@Test
	public void localImageIsResizedWithACroppedThumbBeside() throws Exception {
		// Expects a width limit of 300 with the ratio kept: 800 times 300/800 is 300, and 600
		// times 0.375 is 225.
		JSONObject result = controller.uploadLocal(upload("file", "photo.jpg", TestMedia.image("jpg", 800, 600)), false, FileType.image);

		BufferedImage stored = read(result.getString("url"));
		assertEquals(300, stored.getWidth());
		assertEquals(225, stored.getHeight());
		// The thumb is a separate file, and it is 200 by 200 although the source is 4:3, so it is
		// cropped rather than scaled.
		assertTrue(result.getString("thumb").endsWith("_thumb.jpg"));
		BufferedImage thumb = read(result.getString("thumb"));
		assertEquals(200, thumb.getWidth());
		assertEquals(200, thumb.getHeight());
		// A plain image upload keeps no separate original: both keys name the same resized file.
		assertEquals(result.getString("url"), result.getString("original"));
	}

	@Test
	public void localAudioReportsDurationAndFormat() throws Exception {
		JSONObject result = controller.uploadLocal(upload("file", TestMedia.audio("tone.mp3")), false, FileType.audio);

		// The 3 seconds and mp3 come from the clip that TestMedia.audio builds.
		assertEquals(3, result.getInt("duration"));
		assertEquals("mp3", result.getString("format"));
		assertTrue(new File(FileUtils.getLocalPath(result.getString("url"))).isFile());
	}

	@Test
	public void localVideoReportsResolutionAndWritesCover() throws Exception {
		JSONObject result = controller.uploadLocal(upload("file", TestMedia.video("clip.mp4", "320x240")), false, FileType.video);

		// The resolution is reported as a WIDTHxHEIGHT string matching the size the clip was
		// encoded at.
		assertEquals("320x240", result.getString("resolution"));
		assertEquals(2, result.getInt("duration"));
		assertEquals("h264", result.getString("videoFormat"));
		// The working source entry must not leak into the result.
		assertFalse(result.has("srcFile"));
		BufferedImage cover = read(result.getString("cover"));
		// The cover is taken at the video's own 320 width.
		assertEquals(320, cover.getWidth());
	}

	@Test
	public void certificationDrawsWatermarkAndKeepsOriginal() throws Exception {
		// Writes a solid green 40 by 20 mark over whatever file is at the watermark path, before
		// the upload that reads it.
		BufferedImage mark = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = mark.createGraphics();
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, 40, 20);
		g.dispose();
		ImageIO.write(mark, "png", new File(ResConstant.WATERMARK_CERTIFICATION));

		JSONObject result = controller.uploadCertification(upload("image", "id.jpg", TestMedia.image("jpg", 200, 100)));

		// Samples the centre of the 200 by 100 upload, where the mark is expected: marked must be
		// strongly green, the kept original must not.
		Color marked = new Color(read(result.getString("url")).getRGB(100, 50));
		Color original = new Color(read(result.getString("original")).getRGB(100, 50));
		assertTrue(result.getString("original").endsWith("_original.jpg"));
		assertTrue(marked.getGreen() > 200 && marked.getRed() < 60);
		assertTrue(original.getGreen() < 100);

		// A new ARGB image is fully transparent, so this checks that the mark is still drawn over
		// a clear PNG.
		BufferedImage clear = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(clear, "png", png);
		String url = controller.uploadCertification(upload("image", "clear.png", png.toByteArray())).getString("url");
		assertTrue(new Color(read(url).getRGB(100, 50)).getGreen() > 200);
		// The text after the last slash is the stored file's name.
		assertEquals(0, TestMedia.openHandles(url.substring(url.lastIndexOf('/') + 1)));
	}

	@Test(expected = ResException.class)
	public void localImageThatIsNoImageFails() throws Exception {
		// The .jpg name is not enough: the bytes must decode as an image, or ResException follows.
		controller.uploadLocal(upload("file", "broken.jpg", "not an image".getBytes()), false, FileType.image);
	}

	@Test
	public void tempUploadIsSavedOutOfTheTempFolder() throws Exception {
		JSONObject first = controller.uploadTemp(upload("file", "a.txt", "first".getBytes()), false, FileType.file);
		JSONObject second = controller.uploadTemp(upload("file", "b.txt", "second".getBytes()), false, FileType.file);
		String tempUrl = first.getString("url");
		assertTrue(FileUtils.isTemp(tempUrl));

		// Saving gives a non-temp URL whose file still holds the temp upload's bytes.
		String saved = FileUtils.save(tempUrl);
		// replace rewrites temp URLs found inside markup to their saved form.
		String content = FileUtils.replace("<a href=\"" + second.getString("url") + "\">b</a>");

		assertFalse(FileUtils.isTemp(saved));
		assertEquals("first", new String(Files.readAllBytes(new File(FileUtils.getLocalPath(saved)).toPath())));
		// Skips the 9 characters of <a href=" and stops at the closing quote, which leaves just
		// the href value.
		String replaced = content.substring(9, content.indexOf("\">"));
		// The saved URL is the temp URL with its /temp/ segment removed.
		assertEquals(second.getString("url").replace("/temp/", "/"), replaced);
		assertEquals("second", new String(Files.readAllBytes(new File(FileUtils.getLocalPath(replaced)).toPath())));
	}

	@Test
	public void localsStoresEachFile() throws Exception {
		// Items come back in input order; the second argument is null here.
		JSONArray items = controller.multiUploadLocal(
				Arrays.asList(upload("files", "a.txt", "A".getBytes()), upload("files", "b.bin", "B".getBytes()),
						upload("files", "run.jsp", "<% %>".getBytes())), null, FileType.file);

		assertEquals(3, items.size());
		// The third file, run.jsp, is stored with a .tmp extension instead of its own.
		assertTrue(items.getJSONObject(2).getString("url").endsWith(".tmp"));
		// An ordinary extension such as .bin is kept.
		assertTrue(items.getJSONObject(1).getString("url").endsWith(".bin"));
		assertEquals("B", new String(Files.readAllBytes(new File(FileUtils.getLocalPath(items.getJSONObject(1).getString("url"))).toPath())));
	}

	@Test
	public void imageInLocalModeWritesThumbnailCopy() throws Exception {
		JSONObject result = controller.imageUpload(upload("image", "wide.png", TestMedia.image("png", 1000, 500)), true, null, null);

		String url = result.getString("url");
		assertTrue(url.startsWith(ResConstant.FILE_SERVER_DOMAIN + "/") && url.endsWith(".png"));
		// A 1000 by 500 image at width 300 gives a 0.3 factor, so 150 high; read back from disk
		// and through FileUtils.imageInfo it must agree.
		assertEquals(300, result.getInt("width"));
		assertEquals(150, read(url).getHeight());
		assertEquals(150, FileUtils.imageInfo(url).getInt("height"));
		assertEquals(0, TestMedia.openHandles(url.substring(url.lastIndexOf('/') + 1)));
		// Unlike the 200 by 200 thumb from uploadLocal, this thumb keeps the 2:1 ratio: 200 by
		// 100.
		BufferedImage thumb = read(FileUtils.getThumbUrl(url));
		assertEquals(200, thumb.getWidth());
		assertEquals(100, thumb.getHeight());
	}
}
