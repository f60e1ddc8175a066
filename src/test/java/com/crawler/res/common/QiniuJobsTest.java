/*
 * Drives the UploaderBaseController routes and FileUtils helpers end to end through the Qiniu SDK,
 * against a server that is started on port 18765 before the class and stopped after it. Results
 * are checked by downloading the returned URLs with FileUtils.urlToByte, asking the server for
 * avinfo or imageInfo, or parsing local copies with FFMpegUtils. One 320x240 clip serves all
 * tests. ResConstant.IS_QINIU_MODE is a shared static, so the test that sets it restores it in
 * finally.
 */
package com.crawler.res.common;

import static com.crawler.TestMedia.upload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crawler.TestMedia;
import com.crawler.ffmpeg.utils.FFMpegUtils;
import com.crawler.res.qiniu.QiniuClient;
import com.crawler.res.utils.FileUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qiniu.QiniuStandIn;

/**
 * The Qiniu routes and FileUtils' Qiniu branches, through the Qiniu SDK, against the stand-in
 * server of stubs/ on the loopback port of src/test/resources/res.properties.
 */
public class QiniuJobsTest {

	private static QiniuStandIn standIn;
	private static File clip;
	/**
	 * Built directly, without Spring, so each route is an ordinary method call.
	 */
	private final UploaderBaseController controller = new UploaderBaseController() {
	};

	@BeforeClass
	public static void startStandIn() throws Exception {
		// 18765 also appears in the URL checks below, so changing it means changing them and the
		// settings too.
		standIn = new QiniuStandIn(18765, Paths.get("target/qiniu-store"));
		standIn.start();
		new File(ResConstant.FILE_SERVER_FULL_TEMP_PATH).mkdirs();
		clip = TestMedia.video("qiniu.mp4", "320x240");
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.stop();
	}

	private static BufferedImage image(String url) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(FileUtils.urlToByte(url)));
	}

	@Test
	public void tokenIsSignedWithTheAccessKey() {
		JSONObject token = (JSONObject) controller.token();

		// A Qiniu upload token begins with the access key and a colon, which ties it to the key in
		// the settings.
		assertTrue(token.getString("value").startsWith("test-access-key:"));
	}

	@Test
	public void uploadAndFilesStoreUnderTheBucketDomain() throws Exception {
		// multiUpload answers in the order the files were given, so index 1 is b.txt.
		String url = controller.upload(upload("file", "note.txt", "hello".getBytes())).getString("url");
		JSONArray items = controller.multiUpload(
				Arrays.asList(upload("files", "a.txt", "A".getBytes()), upload("files", "b.txt", "B".getBytes())), null);

		assertTrue(url.startsWith("http://127.0.0.1:18765/") && url.endsWith(".txt"));
		assertEquals("hello", new String(FileUtils.urlToByte(url)));
		assertEquals("B", new String(FileUtils.urlToByte(items.getJSONObject(1).getString("url"))));
	}

	@Test
	public void audioWithoutExtensionIsStoredAsMp3() throws Exception {
		byte[] mp3 = Files.readAllBytes(TestMedia.audio("rec.mp3").toPath());

		// The name has no extension, yet the stored key ends in .mp3 and the bytes come back
		// unchanged.
		String url = controller.audioUpload(upload("audio", "recording", mp3)).getString("url");

		assertTrue(url.endsWith(".mp3"));
		assertArrayEquals(mp3, FileUtils.urlToByte(url));
	}

	@Test
	public void mp4VideoIsDescribedByAvinfo() throws Exception {
		// The 640x360 size is not applied to an MP4: the result still reports the 320x240,
		// two-second clip.
		JSONObject result = controller.videoUpload(upload("video", clip), true, false, "640x360");

		String url = result.getString("url");
		assertEquals(clip.length(), result.getLong("size"));
		assertEquals(320, result.getInt("width"));
		assertEquals(240, result.getInt("height"));
		assertEquals(2.0, result.getDouble("duration"), 0.01);
		// The preview is a private URL of the upload, with its deadline carried as e=.
		assertTrue(result.getString("preview").startsWith(url + "?e="));
		assertEquals(240, image(result.getString("cover")).getHeight());
	}

	@Test
	public void otherVideoIsTranscodedToMp4AndItsStatusQueried() throws Exception {
		File avi = TestMedia.ffmpeg("qiniu.avi", "-i", clip.getPath());

		JSONObject result = controller.videoUpload(upload("video", avi), false, false, "640x360");
		// The status of the persistent id has code 0, and the first item's key names the MP4 that
		// was written.
		JSONObject status = controller.queryVideoStatus(result.getString("persistentId"));

		assertTrue(result.getString("url").endsWith(".avi"));
		assertEquals(0, status.getInt("code"));
		String mp4 = "http://127.0.0.1:18765/" + status.getJSONArray("items").getJSONObject(0).getString("key");
		assertTrue(mp4.endsWith(".mp4"));
		// A width of 640 shows that the size given to videoUpload reached the transcode.
		assertEquals(640, FileUtils.avinfo(mp4).getInt("width"));
	}

	@Test
	public void m3u8OfAnotherFormatIsTranscodedHereFirst() throws Exception {
		// -c:v mpeg4 gives a stream that is not H.264.
		File mov = TestMedia.ffmpeg("qiniu.mov", "-i", clip.getPath(), "-c:v", "mpeg4");

		JSONObject result = controller.m3u8(upload("video", mov), false, false);

		// The upload is copied back and parsed, and its video stream is now h264.
		assertEquals("h264", FFMpegUtils.parseVideo(FileUtils.getLocalPath(FileUtils.syncToLocal(result.getString("url")))).getVideoFormat());
		// Every HLS playlist begins with #EXTM3U.
		assertTrue(new String(FileUtils.urlToByte(result.getString("m3u8"))).startsWith("#EXTM3U"));
	}

	@Test
	public void m3u8WithForceResizeLowersOnlyAHighBitRate() throws Exception {
		File sharp = TestMedia.ffmpeg("sharp.mp4", "-f", "lavfi", "-i", "testsrc2=size=640x480:rate=25:duration=2",
				"-pix_fmt", "yuv420p", "-b:v", "3M");

		JSONObject resized = controller.m3u8(upload("video", sharp), false, true);
		JSONObject kept = controller.m3u8(upload("video", clip), false, true);

		long resizedSize = FileUtils.avinfo(resized.getString("url")).getLong("size");
		// The forced upload must shrink to under half its size. The plain clip comes back byte for
		// byte and leaves no copy in the temp folder.
		assertTrue(resizedSize < sharp.length() / 2);
		assertArrayEquals(Files.readAllBytes(clip.toPath()), FileUtils.urlToByte(kept.getString("url")));
		String keptName = kept.getString("url").substring(kept.getString("url").lastIndexOf('/') + 1);
		assertFalse(new File(ResConstant.FILE_SERVER_FULL_TEMP_PATH + keptName).exists());
	}

	@Test
	public void coverIsUploadedAsAnImage() throws Exception {
		String url = controller.upload(upload("file", clip)).getString("url");

		String cover = controller.getCover(url, 160, 120).getString("cover");

		assertTrue(cover.endsWith(".jpg"));
		assertEquals(160, image(cover).getWidth());
	}

	@Test
	public void downloadGivesAPrivateUrlThatExpires() throws Exception {
		String url = controller.upload(upload("file", "secret.txt", "secret".getBytes())).getString("url");
		// Epoch seconds taken before the call, so the deadline must fall between before+600 and
		// before+601.
		long before = System.currentTimeMillis() / 1000;

		String privateUrl = controller.download(url, 600L).getString("url");

		// Pulls the digits of the e= parameter; "u?e=123&token=k" gives 123.
		long deadline = Long.parseLong(privateUrl.replaceAll(".*[?&]e=(\\d+).*", "$1"));
		assertTrue(deadline >= before + 600 && deadline <= before + 601);
		assertTrue(privateUrl.contains("&token=test-access-key:"));
		assertEquals("secret", new String(FileUtils.urlToByte(privateUrl)));
	}

	@Test
	public void imageInQiniuModeShowsInfo() throws Exception {
		// The flag is static and shared by every test; finally restores it so later tests run in
		// the default mode.
		ResConstant.IS_QINIU_MODE = true;
		try {
			// A 900x600 JPEG is reported as 300x200, a third of each side.
			JSONObject result = controller.imageUpload(upload("image", "big.jpg", TestMedia.image("jpg", 900, 600)), true, null, null);

			assertTrue(result.getString("url").startsWith("http://127.0.0.1:18765/"));
			assertEquals(300, result.getInt("width"));
			assertEquals(200, result.getInt("height"));
			assertEquals(FileUtils.urlToByte(result.getString("url")).length, result.getInt("size"));
		} finally {
			ResConstant.IS_QINIU_MODE = false;
		}
	}

	@Test
	public void subclassClientIsUsedInsteadOfTheDefault() throws Exception {
		UploaderBaseController own = new UploaderBaseController() {
			@Override
			protected QiniuClient getQiniuClient() {
				return new QiniuClient("own-key", "own-secret", "own-bucket", "http://localhost:18765/");
			}
		};

		String url = own.upload(upload("file", "own.txt", "own".getBytes())).getString("url");

		assertTrue(url.startsWith("http://localhost:18765/"));
		assertEquals("own", new String(FileUtils.urlToByte(url)));
	}

	@Test
	public void localVideoIsSyncedToQiniu() throws Exception {
		String local = controller.uploadLocal(upload("file", clip), false, FileType.video).getString("url");

		String url = FileUtils.syncToQiniu(local);

		assertEquals("http://127.0.0.1:18765/" + local.substring(ResConstant.FILE_SERVER_DOMAIN.length() + 1), url);
		JSONObject info = FileUtils.avinfo(url);
		assertEquals(320, info.getInt("width"));
		assertEquals(clip.length(), info.getLong("size"));
	}

	@Test
	public void fileUtilsDescribeQiniuUrls() throws Exception {
		String image = controller.upload(upload("file", "pic.png", TestMedia.image("png", 120, 80))).getString("url");
		String video = controller.upload(upload("file", clip)).getString("url");

		JSONObject imageInfo = FileUtils.imageInfo(image);
		// A URL for a 64x48 frame, which the server renders only when it is fetched.
		String cover = FileUtils.getVideoCover(video, 64, 48);

		assertEquals(120, imageInfo.getInt("width"));
		assertEquals(80, imageInfo.getInt("height"));
		assertEquals(2.0, FileUtils.avinfo(video).getDouble("duration"), 0.01);
		assertEquals(48, image(cover).getHeight());
	}

	@Test
	public void syncToLocalCopiesAServedFile() throws Exception {
		String url = controller.upload(upload("file", "remote.txt", "remote".getBytes())).getString("url");

		String local = FileUtils.syncToLocal(url);

		// The local copy keeps the .txt extension and the same bytes.
		assertTrue(FileUtils.isLoacl(local) && local.endsWith(".txt"));
		assertEquals("remote", new String(Files.readAllBytes(new File(FileUtils.getLocalPath(local)).toPath())));
	}
}
