package com.crawler.res.utils;

import com.crawler.res.common.ResProperties;
import com.crawler.res.exception.ResException;
import com.crawler.res.qiniu.QiniuClient;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Client;

import net.sf.json.JSONObject;

/**
 * Qiniu storage through the bucket of the settings qiniu.access.key, qiniu.secret.key,
 * qiniu.bucket and qiniu.domain.
 */
public class QiNiuUtils {

	/**
	 * All four settings are read once, at class load; without qiniu.domain the constructor throws
	 * and the class cannot load.
	 */
	private static final QiniuClient CLIENT = new QiniuClient(
			ResProperties.getProperty("qiniu.access.key"),
			ResProperties.getProperty("qiniu.secret.key"),
			ResProperties.getProperty("qiniu.bucket"),
			ResProperties.getProperty("qiniu.domain"));

	public static String getUpToken() {
		return CLIENT.getUpToken();
	}

	public static String upload(byte[] bytes, String fileName) throws QiniuException {
		return CLIENT.upload(bytes, fileName);
	}

	public static String upload(String filePath, String fileName) throws QiniuException {
		return CLIENT.upload(filePath, fileName);
	}

	/**
	 * The same put as upload; video gets no different treatment.
	 */
	public static String uploadVideo(byte[] bytes, String fileName) throws QiniuException {
		return CLIENT.upload(bytes, fileName);
	}

	public static String uploadVideo(String filePath, String fileName) throws QiniuException {
		return CLIENT.upload(filePath, fileName);
	}

	/**
	 * size (bytes), format, width and height of the image at the URL.
	 */
	public static JSONObject imageInfo(String url) {
		// "?imageInfo" is appended, so the URL must not already carry a query string.
		return JSONObject.fromObject(get(url + "?imageInfo"));
	}

	/**
	 * size (bytes) and duration (seconds) of the media file at the URL, and width and height of its
	 * video stream.
	 */
	public static JSONObject avinfo(String url) {
		JSONObject avinfo = JSONObject.fromObject(get(url + "?avinfo"));
		// format and streams must be present, or getJSONObject and getJSONArray throw.
		JSONObject format = avinfo.getJSONObject("format");
		JSONObject info = new JSONObject();
		info.put("size", format.getLong("size"));
		info.put("duration", format.getDouble("duration"));
		for (Object item : avinfo.getJSONArray("streams")) {
			JSONObject stream = (JSONObject) item;
			// Only the first video stream sets width and height; an audio-only file has neither
			// key.
			if ("video".equals(stream.optString("codec_type")) && !info.has("width")) {
				info.put("width", stream.getInt("width"));
				info.put("height", stream.getInt("height"));
			}
		}
		return info;
	}

	/**
	 * URL of a frame of the video one second in, as a JPEG of the size given.
	 */
	public static String getVideoCover(String url, int width, int height) {
		// For 160 and 120: url + "?vframe/jpg/offset/1/w/160/h/120".
		return url + "?vframe/jpg/offset/1/w/" + width + "/h/" + height;
	}

	/**
	 * Takes the frame of getVideoCover and uploads it as a file of its own; answers its URL.
	 */
	public static String uploadVideoCover(String url, int width, int height) {
		byte[] cover = FileUtils.urlToByte(getVideoCover(url, width, height));
		// A failed fetch gives null; this throws instead of uploading an empty cover.
		if (cover == null) {
			throw new ResException("视频封面获取失败");
		}
		try {
			// A new name under cover/ on every call, so repeated calls store separate files.
			return CLIENT.upload(cover, "cover/" + FileUtils.createFileName() + ".jpg");
		} catch (QiniuException e) {
			// Only the message of the Qiniu error is kept.
			throw new ResException(e.getMessage());
		}
	}

	public static String getPrivateDownloadUrl(String baseUrl) {
		return CLIENT.getPrivateDownloadUrl(baseUrl);
	}

	public static String getPrivateDownloadUrl(String baseUrl, long expires) {
		return CLIENT.getPrivateDownloadUrl(baseUrl, expires);
	}

	/**
	 * Transcodes the uploaded file into an MP4 of the resolution given, saved as destFileName;
	 * answers the persistent id.
	 */
	public static String toMp4(String srcFileName, String destFileName, String resolution) throws QiniuException {
		// For "640x360" the operation is "avthumb/mp4/s/640x360".
		return CLIENT.pfop(srcFileName, "avthumb/mp4/s/" + resolution, destFileName);
	}

	/**
	 * Cuts the uploaded video into an HLS playlist saved beside it (see getM3u8FullPath); answers
	 * the persistent id.
	 */
	public static String m3u8(String fileName) throws QiniuException {
		return CLIENT.pfop(fileName, "avthumb/m3u8", getM3u8FileName(fileName));
	}

	public static String getM3u8FullPath(String fileName) {
		return CLIENT.getUrl(getM3u8FileName(fileName));
	}

	private static String getM3u8FileName(String fileName) {
		// Swaps the text after the last dot: "v/a.mp4" gives "v/a.m3u8". With no dot, lastIndexOf
		// gives -1 and substring throws.
		return fileName.substring(0, fileName.lastIndexOf('.')) + ".m3u8";
	}

	private static String get(String url) {
		try {
			// A plain GET with no signing; Qiniu errors become ResException.
			return new Client().get(url).bodyString();
		} catch (QiniuException e) {
			throw new ResException(e.getMessage());
		}
	}
}
