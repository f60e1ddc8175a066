/*
 * Accepts multipart uploads for Spring MVC subclasses and stores them either in Qiniu cloud
 * storage or on a local file server, answering each request with a JSON object or array. Cloud
 * uploads go through a subclass-supplied QiniuClient when getQiniuClient returns one, and through
 * the static QiNiuUtils otherwise. Local saves all end in the five-argument doLocalUpload, which
 * writes under a yyyyMMdd/type directory and may add a thumbnail, a watermark or FFmpeg metadata.
 * Video endpoints either upload as-is or transcode first, locally with FFMpegUtils or remotely
 * through a Qiniu persistent job whose id can later be polled through queryVideoStatus.
 */
package com.crawler.res.common;

import com.crawler.ffmpeg.bean.Audio;
import com.crawler.ffmpeg.bean.Video;
import com.crawler.ffmpeg.utils.FFMpegUtils;
import com.crawler.res.exception.ResException;
import com.crawler.res.image.Image;
import com.crawler.res.image.ImageScale;
import com.crawler.res.qiniu.QiniuClient;
import com.crawler.res.utils.FileUtils;
import com.crawler.res.utils.ImageUtils;
import com.crawler.res.utils.QiNiuUtils;
import com.qiniu.common.QiniuException;
import com.qiniu.http.Client;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * 通用文件上传处理
 */
public abstract class UploaderBaseController {

	/** 服务器会当作脚本或页面执行的后缀，本地保存时不沿用 */
	private static final List<String> SERVER_SCRIPT_EXTS = Arrays.asList(
			".jsp", ".jspx", ".php", ".phtml", ".asp", ".aspx", ".cgi", ".pl", ".py", ".sh", ".shtml");

	/**
	 * 获取上传凭证
	 *
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/token", method = RequestMethod.GET)
	public Object token() {
		// The token is wrapped as {"value": token} instead of being returned as a bare string.
		String token = QiNiuUtils.getUpToken();
		JSONObject json = new JSONObject();
		json.put("value", token);
		return json;
	}

	/**
	 * 文件上传（文件存储在七牛上)
	 *
	 * @param multipartFile
	 * @return
	 * @throws IOException
	 */
	@ResponseBody
	@RequestMapping(method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONObject upload(@RequestParam("file") CommonsMultipartFile multipartFile) throws IOException {
		// The ".tmp" default only applies when the original name has no dot; otherwise the name's
		// own extension is kept.
		return doFileUpload(multipartFile);
	}

	/**
	 * 批量文件上传（文件存储在七牛上)
	 *
	 * @param multipartFiles1
	 * @param multipartFiles2
	 * @return
	 * @throws IOException
	 */
	@ResponseBody
	@RequestMapping(value = "/files", method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONArray multiUpload(
			@RequestParam(value = "files", required = false) List<CommonsMultipartFile> multipartFiles1,
			@RequestParam(value = "files[]", required = false) List<CommonsMultipartFile> multipartFiles2
	) throws IOException {
		// Clients may send the list as "files" or "files[]"; when both are present, "files" wins.
		List<CommonsMultipartFile> multipartFiles = multipartFiles1 == null ? multipartFiles2 : multipartFiles1;
		JSONArray items = new JSONArray();
		// Files are uploaded one after another, so an IOException aborts the whole request while
		// earlier files stay stored.
		for(CommonsMultipartFile multipartFile : multipartFiles) {
			items.add(doFileUpload(multipartFile));
		}
		return items;
	}


	/**
	 *  单一图片上传接口
	 * @param multipartFile
	 * @param showInfo
	 * @param width
	 * @param height
	 * @return
	 * @throws Exception
	 */
	@ResponseBody
	@RequestMapping(value = "/image", method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONObject imageUpload(
			@RequestParam("image") CommonsMultipartFile multipartFile,
			@RequestParam(value = "showInfo", required = false, defaultValue = "false") Boolean showInfo,
			@RequestParam(value = "width", required = false) Integer width,
			@RequestParam(value = "height", required = false) Integer height
	) throws Exception {
		// Null width and height are replaced with defaults inside doImageUpload, not here.
		return doImageUpload(multipartFile, showInfo, width, height);
	}

	/**
	 * 批量图片上传
	 * @param multipartFiles1
	 * @param multipartFiles2
	 * @param showInfo
	 * @param width
	 * @param height
	 * @return
	 * @throws Exception
	 */
	@ResponseBody
	@RequestMapping(value = "/images", method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONArray batchImageUpload(
			@RequestParam(value = "images", required = false) List<CommonsMultipartFile> multipartFiles1,
			@RequestParam(value = "images[]", required = false) List<CommonsMultipartFile> multipartFiles2,
			@RequestParam(value = "showInfo", required = false, defaultValue = "false") Boolean showInfo,
			@RequestParam(value = "width", required = false) Integer width,
			@RequestParam(value = "height", required = false) Integer height
	) throws Exception {
		// Same "images"/"images[]" choice as multiUpload; showInfo, width and height apply to
		// every image in the batch.
		List<CommonsMultipartFile> multipartFiles = multipartFiles1 == null ? multipartFiles2 : multipartFiles1;
		JSONArray items = new JSONArray();
		for(CommonsMultipartFile multipartFile : multipartFiles) {
			items.add(doImageUpload(multipartFile, showInfo, width, height));
		}
		return items;
	}


	/**
	 * 音频文件上传
	 *
	 * @param multipartFile
	 * @return
	 * @throws IOException
	 */
	@ResponseBody
	@RequestMapping(value = "/audio", method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONObject audioUpload(@RequestParam("audio") CommonsMultipartFile multipartFile) throws IOException {
		// ".mp3" is used only when the original name has no extension.
		return doFileUpload(multipartFile, ".mp3");
	}

	/**
	 * 视频文件上传（自动转换为MP4)
	 *
	 * @param multipartFile
	 * @param privately
	 * @return
	 * @throws IOException
	 */
	@ResponseBody
	@RequestMapping(value = "/video", method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONObject videoUpload(
			@RequestParam("video") CommonsMultipartFile multipartFile,
			@RequestParam(value = "privately", defaultValue = "false") Boolean privately,
			@RequestParam(value = "forceResize", defaultValue = "false") Boolean forceResize,
			@RequestParam(value = "resolution", defaultValue = "640x360") String resolution
	) throws IOException {
		// The extension is taken from the last dot and lowercased, so "Clip.MOV" gives ".mov"; a
		// name without a dot is treated as ".mp4".
		String oFileName = multipartFile.getOriginalFilename();
		String ext = ".mp4";
		if (oFileName.contains(".")) {
			ext = oFileName.substring(oFileName.lastIndexOf(".")).toLowerCase();
		}
		String baseFileName = FileUtils.createFileName();
		String fileName = baseFileName + ext;
		String newFileName = baseFileName + ".mp4";
		JSONObject result = new JSONObject();

		// Only a ".mp4" upload without forceResize is stored directly under its final name;
		// everything else is uploaded as a source and converted by Qiniu.
		if (newFileName.equals(fileName) && !forceResize) {
			String url = QiNiuUtils.uploadVideo(multipartFile.getBytes(), newFileName);
			// avinfo reads the stored object, so it must run after the upload; its width and
			// height also size the cover.
			JSONObject info = QiNiuUtils.avinfo(url);
			result.put("url", url);
			result.put("preview", privately ? QiNiuUtils.getPrivateDownloadUrl(url) : url);
			result.put("cover", QiNiuUtils.getVideoCover(url, info.getInt("width"), info.getInt("height")));
			result.put("size", info.get("size"));
			result.put("width", info.get("width"));
			result.put("height", info.get("height"));
			result.put("duration", info.get("duration"));
		} else {
			// The "tmp/" prefix keeps the source key apart from the conversion target. For "a.mp4"
			// with forceResize, the source is "tmp/X.mp4" and the target is "X.mp4", which would
			// otherwise be the same key.
			fileName = "tmp/" + fileName;
			String url = QiNiuUtils.uploadVideo(multipartFile.getBytes(), fileName);
			// Conversion is asynchronous. The returned url and preview point at the unconverted
			// source, and the caller polls persistentId for completion.
			String persistentId = QiNiuUtils.toMp4(fileName, newFileName, resolution);
			result.put("persistentId", persistentId);
			result.put("url", url);
			result.put("preview", privately ? QiNiuUtils.getPrivateDownloadUrl(url) : url);
		}
		return result;
	}


	/**
	 * 视频文件上传（自动转换为MP4)
	 *
	 * @param multipartFile
	 * @param privately
	 * @return
	 * @throws IOException
	 */
	@ResponseBody
	@RequestMapping(value = "/m3u8", method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONObject m3u8(
			@RequestParam("video") CommonsMultipartFile multipartFile,
			@RequestParam(value = "privately", defaultValue = "false") Boolean privately,
			@RequestParam(value = "forceResize", defaultValue = "false") Boolean forceResize
	) throws IOException, InterruptedException {
		// A name without a dot gets ".tmp", which is not ".mp4", so such uploads always take the
		// local transcoding branch.
		String oFileName = multipartFile.getOriginalFilename();
		String ext = ".tmp";
		if (oFileName.contains(".")) {
			ext = oFileName.substring(oFileName.lastIndexOf(".")).toLowerCase();
		}
		String baseFileName = FileUtils.createFileName();
		// All three branches store the result under the same "video/mp4/<name>.mp4" key, which the
		// m3u8 job then reads.
		String fileName = "video/mp4/" + baseFileName + ".mp4";

		JSONObject result = new JSONObject();

		String url = "";
		if (!".mp4".equalsIgnoreCase(ext)) {
			// 不是MP4先在本地转码为MP4再上传
			String srcFilePath = ResConstant.FILE_SERVER_FULL_TEMP_PATH + baseFileName + ext;
			String destFilePath = ResConstant.FILE_SERVER_FULL_TEMP_PATH + baseFileName + ".mp4";
			File srcFile = new File(srcFilePath);
			// The empty file is created first; transferTo then fills it with the upload.
			if (!srcFile.exists()) {
				srcFile.createNewFile();
			}
			multipartFile.transferTo(srcFile);
			// parseVideo supplies the target resolution and transpose value that videoTransfer
			// uses for re-encoding.
			Video video = FFMpegUtils.parseVideo(srcFilePath);
			FFMpegUtils.videoTransfer(srcFilePath, destFilePath, video.getDestResolution(), video.getTranspose());
			File destFile = new File(destFilePath);
			url = QiNiuUtils.uploadVideo(destFilePath, fileName);
			// The temp files are removed only after a successful upload; an exception earlier
			// leaves them on disk.
			srcFile.delete();
			destFile.delete();
		} else if (forceResize) {
			// 强制转码的情况
			String srcFilePath = ResConstant.FILE_SERVER_FULL_TEMP_PATH + baseFileName + ext;
			// The "_resize" suffix keeps the output from overwriting a source that already ends in
			// ".mp4".
			String destFilePath = ResConstant.FILE_SERVER_FULL_TEMP_PATH + baseFileName + "_resize.mp4";
			File srcFile = new File(srcFilePath);
			if (!srcFile.exists()) {
				srcFile.createNewFile();
			}
			multipartFile.transferTo(srcFile);
			Video video = FFMpegUtils.parseVideo(srcFilePath);
			// Videos whose bit rate exceeds 900 are re-encoded at "800k" with the parsed target
			// resolution; the others are uploaded unchanged from the temp copy.
			if (video.getBitRate() > 900) {
				FFMpegUtils.resize(srcFilePath, destFilePath, "800k", video.getDestResolution());
				File destFile = new File(destFilePath);
				url = QiNiuUtils.uploadVideo(destFilePath, fileName);
				srcFile.delete();
				destFile.delete();
			} else {
				// 码率不超过900的不强制转码
				url = QiNiuUtils.uploadVideo(srcFilePath, fileName);
				srcFile.delete();
			}
		} else {
			// 直接上传
			url = QiNiuUtils.uploadVideo(multipartFile.getBytes(), fileName);
		}
		// The HLS job runs on the stored MP4 key. Its id is returned for polling, and
		// getM3u8FullPath gives the playlist location derived from the same key.
		String persistentId = QiNiuUtils.m3u8(fileName);
		result.put("persistentId", persistentId);
		result.put("url", url);
		result.put("preview", privately ? QiNiuUtils.getPrivateDownloadUrl(url) : url);
		result.put("m3u8", QiNiuUtils.getM3u8FullPath(fileName));
		return result;
	}
	

	/**
	 * 从视频截取封面
	 * 
	 * @param url
	 * @param width
	 * @param height
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value ="/cover", method = RequestMethod.GET)
	public JSONObject getCover(
			@RequestParam("url") String url,
			@RequestParam("width") Integer width,
			@RequestParam("height") Integer height
	) {
		// QiNiuUtils.uploadVideoCover builds the cover from the given video url and the requested
		// size.
		JSONObject response = new JSONObject();
		response.put("cover", QiNiuUtils.uploadVideoCover(url, width, height));
		return response;
	}

	/**
	 * 查询视频转码状态
	 *
	 * @param persistentId
	 * @return
	 * @throws QiniuException
	 */
	@ResponseBody
	@RequestMapping(value = "/video/query/status/{persistentId:.+}", method = RequestMethod.GET)
	public JSONObject queryVideoStatus(@PathVariable("persistentId") String persistentId) throws QiniuException {
		// The path pattern ".+" keeps dots inside the id, which Spring would otherwise cut off as
		// a suffix. Qiniu's prefop status body is parsed and returned unchanged, and each call
		// creates its own Client.
		Client client = new Client();
		return JSONObject.fromObject(
				client.get(QiniuClient.API_HOST + "/status/get/prefop?id=" + persistentId).bodyString()
		);
	}

	/**
	 * 获取七牛私有空间下载地址
	 * @param baseUrl
	 * @param expires
	 * @return
	 * @throws QiniuException
	 */
	@ResponseBody
	@RequestMapping(value = "/download", method = RequestMethod.GET)
	public JSONObject download(@RequestParam("url") String baseUrl, @RequestParam("expires") Long expires) throws QiniuException {
		// expires is passed straight to Qiniu's private-URL signing.
		JSONObject json = new JSONObject();
		json.put("url", QiNiuUtils.getPrivateDownloadUrl(baseUrl, expires));
		return json;
	}

	/**
	 * Delegates with only the file and fileType; the two-argument doLocalUpload decides whether
	 * media metadata is added.
	 */
	@ResponseBody
	@RequestMapping(value = "/local", method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONObject uploadLocal(
			@RequestParam("file") CommonsMultipartFile multipartFile,
			@RequestParam(value = "privately", defaultValue = "false") Boolean privately,
			@RequestParam(value = "fileType", defaultValue = "file") FileType fileType
	) throws IOException, InterruptedException {
		return doLocalUpload(multipartFile, fileType);
	}

	@ResponseBody
	@RequestMapping(value = "/certification", method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONObject uploadCertification(@RequestParam("image") CommonsMultipartFile multipartFile) throws IOException, InterruptedException {
		// The certification watermark value makes doLocalUpload keep an unmarked "_original" copy
		// before stamping the image.
		return doLocalUpload(multipartFile, FileType.image, false, true, ResConstant.WATERMARK_CERTIFICATION);
	}

	@ResponseBody
	@RequestMapping(value = "/temp", method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONObject uploadTemp(
			@RequestParam("file") CommonsMultipartFile multipartFile,
			@RequestParam(value = "privately", defaultValue = "false") Boolean privately,
			@RequestParam(value = "fileType", defaultValue = "file") FileType fileType
	)
			throws IOException, InterruptedException {

		// Same as uploadLocal, except that the file lands under FILE_SERVER_TEMP_DIR.
		return doTempUpload(multipartFile, fileType);
	}

	@ResponseBody
	@RequestMapping(value = "/locals", method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONArray multiUploadLocal(
			@RequestParam(value = "files", required = false) List<CommonsMultipartFile> multipartFiles1,
			@RequestParam(value = "files[]", required = false) List<CommonsMultipartFile> multipartFiles2,
			@RequestParam(value = "fileType", defaultValue = "file") FileType fileType
	) throws IOException {
		// One fileType applies to every file in the batch.
		List<CommonsMultipartFile> multipartFiles = multipartFiles1 == null ? multipartFiles2 : multipartFiles1;
		JSONArray items = new JSONArray();
		for (CommonsMultipartFile multipartFile : multipartFiles) {
			items.add(doLocalUpload(multipartFile, fileType));
		}
		return items;
	}


	@ResponseBody
	@RequestMapping(value = "/temps", method = RequestMethod.POST, headers = "content-type=multipart/form-data")
	public JSONArray multiUploadTemp(
			@RequestParam(value = "files", required = false) List<CommonsMultipartFile> multipartFiles1,
			@RequestParam(value = "files[]", required = false) List<CommonsMultipartFile> multipartFiles2,
			@RequestParam(value = "fileType", defaultValue = "file") FileType fileType
	) throws IOException {
		// Same batch pattern as multiUploadLocal, routed through doTempUpload.
		List<CommonsMultipartFile> multipartFiles = multipartFiles1 == null ? multipartFiles2 : multipartFiles1;
		JSONArray items = new JSONArray();
		for (CommonsMultipartFile multipartFile : multipartFiles) {
			items.add(doTempUpload(multipartFile, fileType));
		}
		return items;
	}

	/**
	 * 实现图片上传功能
	 * @param multipartFile
	 * @param showInfo
	 * @param width
	 * @param height
	 * @return
	 * @throws Exception
	 */
	protected JSONObject doImageUpload(CommonsMultipartFile multipartFile, Boolean showInfo, Integer width, Integer height) throws Exception {
		// A null width becomes ResConstant.MAX_WIDTH; a width of zero or less skips resizing and
		// keeps the image's own bytes.
		if (width == null) {
			width = ResConstant.MAX_WIDTH;
		}
		if (height == null) {
			height = 0;
		}
		Image image = new Image(multipartFile);
		byte[] bytes;
		if (width > 0) {
			// The image is resized to the given width with height 0, under ResConstant.LIMIT_SIZE.
			ByteArrayOutputStream outputStream = image.resize(width, 0, ResConstant.LIMIT_SIZE);
			bytes = outputStream.toByteArray();
		} else {
			bytes = image.getBytes();
		}
		// The temp data is released once the bytes have been taken from the image.
		image.removeTemp();
		String dateDir = getDateDir();
		// The storage key has the form yyyyMMdd, then "image", then the image's full name, joined
		// with the platform separator.
		String dir = dateDir + File.separator + FileType.image;
		String fileName = dir + File.separator + image.getFullName();
		JSONObject result = new JSONObject();
		// Cloud mode uploads the key as-is; local mode writes the file under FILE_SERVER_PATH and
		// builds a public URL.
		if (ResConstant.IS_QINIU_MODE) {
			QiniuClient client = getQiniuClient();
			String url = "";
			// A client from the subclass hook takes precedence over the static utility.
			if (client != null) {
				url = client.upload(bytes, fileName);
			} else {
				url = QiNiuUtils.upload(bytes, fileName);
			}
			result.put("url", url);
			if (showInfo != null && showInfo) {
				// Size and dimensions come from Qiniu's image info for the uploaded url, one extra
				// remote call.
				JSONObject info = QiNiuUtils.imageInfo(url);
				result.put("size", info.get("size"));
				result.put("width", info.get("width"));
				result.put("height", info.get("height"));
			}
		} else {
			String filePath = ResConstant.FILE_SERVER_PATH + File.separator + fileName;
			// Trailing slashes are stripped from the domain so exactly one "/" joins it to the
			// key. Quoting makes a backslash separator match literally in the regex, so Windows
			// paths also become "/".
			String url = ResConstant.FILE_SERVER_DOMAIN.replaceAll("/+$", "") + "/" + fileName.replaceAll(Matcher.quoteReplacement(File.separator), "/");
			File distFile = new File(filePath);
			FileUtils.bytes2File(bytes, distFile);
			// 生成缩略图
			if (ResConstant.FILE_SERVER_THUMB != null) {
				ByteArrayOutputStream outputStream = ImageScale.resizeJpeg(distFile, ResConstant.THUMB_MAX_WIDTH, ResConstant.THUMB_MAX_HEIGHT, 0.8f);
				File thumbFile = new File(ResConstant.FILE_SERVER_THUMB + File.separator + fileName);
				// The thumb tree is separate from the main store, so its parent directories are
				// created here.
				if (!thumbFile.getParentFile().exists()) {
					thumbFile.getParentFile().mkdirs();
				}
				FileUtils.bytes2File(outputStream.toByteArray(), thumbFile);
			}

			result.put("url", url);
			if (showInfo != null && showInfo) {
				// Size and dimensions come from the stored file, so they reflect the resized
				// image, not the upload.
				BufferedImage bufferedImage = ImageIO.read(distFile);
				result.put("size", distFile.length());
				result.put("width", bufferedImage.getWidth());
				result.put("height", bufferedImage.getHeight());
			}
		}
		return result;
	}


	/**
	 * With a null fileType, getExt falls back to ".tmp" for names without a usable extension, and
	 * the directory segment is built from "null".
	 */
	protected JSONObject doLocalUpload(CommonsMultipartFile multipartFile) {
		return doLocalUpload(multipartFile, null, false, false);
	}


	/**
	 * Audio and video files get FFmpeg metadata; every other type is only stored.
	 */
	protected JSONObject doLocalUpload(CommonsMultipartFile multipartFile, FileType fileType) {
		boolean extra = false;
		if (FileType.audio.equals(fileType) || FileType.video.equals(fileType)) {
			extra = true;
		}
		return doLocalUpload(multipartFile, fileType, extra, false);
	}

	/**
	 * Same as the two-argument doLocalUpload, but with temp set to true.
	 */
	protected JSONObject doTempUpload(CommonsMultipartFile multipartFile, FileType fileType) {
		boolean extra = false;
		if (FileType.audio.equals(fileType) || FileType.video.equals(fileType)) {
			extra = true;
		}
		return doLocalUpload(multipartFile, fileType, extra, true);
	}

	/**
	 * No watermark is applied in this path.
	 */
	protected JSONObject doLocalUpload(CommonsMultipartFile multipartFile, FileType fileType, boolean extra, boolean temp) {

		return doLocalUpload(multipartFile, fileType, extra, temp, null);
	}

	/**
	 * 将上传的文件保存到本地文件服务器
	 * @param multipartFile
	 * @param fileType
	 * @param extra
	 * @param temp
	 * @param watermark
	 * @return
	 */
	protected JSONObject doLocalUpload(CommonsMultipartFile multipartFile, FileType fileType, boolean extra, boolean temp, String watermark) {
		// 文件后缀
		String oFileName = multipartFile.getOriginalFilename();
		// A generated name plus a filtered extension is used, so the client's filename never
		// becomes a path.
		String ext = getExt(oFileName, fileType);
		// build file name
		String simpleFileName = FileUtils.createFileName();
		String fileName = simpleFileName + ext;
		// build file dir
		String dateDir = getDateDir();
		// For example, an image ends up in "yyyyMMdd/image", and with temp that directory sits
		// under the temp folder.
		String subfix = dateDir + File.separator + fileType;
		if (temp) {
			subfix = ResConstant.FILE_SERVER_TEMP_DIR + File.separator + subfix;
		}
		JSONObject result = new JSONObject();
		String url = "";
		String original = "";
		String thumb = "";
		// An empty upload writes nothing, and the response carries empty url, preview and
		// original.
		if (!multipartFile.isEmpty()) {
			String storePath = ResConstant.FILE_SERVER_PATH + File.separator + subfix;
			File filepath = new File(storePath, fileName);
			// 判断路径是否存在，如果不存在则创建
			if (!filepath.getParentFile().exists()) {
				filepath.getParentFile().mkdirs();
			}
			try {
				// This points at the same path as filepath above.
				File distFile = new File(storePath + File.separator + fileName);
				if (FileType.image.equals(fileType)) {
					// 如果是图片类型，则进行图片压缩等的处理；
					Image image = new Image(multipartFile);
					// The stored image is the re-encoded, width-limited result, not the uploaded
					// bytes.
					ByteArrayOutputStream outputStream = image.resize(ResConstant.MAX_WIDTH, 0, ResConstant.LIMIT_SIZE);
					image.removeTemp();
					byte[] bytes = outputStream.toByteArray();
					FileUtils.bytes2File(bytes, distFile);
					// The thumbnail sits beside the image as "<name>_thumb<ext>", cropped to the
					// thumb limits at quality 1.
					String thumbName = simpleFileName + "_thumb" + ext;
					File thumbFile = new File(storePath + File.separator + thumbName);
					// 生成缩略图
					ImageUtils.crop(
							new FileInputStream(distFile), new FileOutputStream(thumbFile), ResConstant.THUMB_MAX_WIDTH, ResConstant.THUMB_MAX_HEIGHT, 1f
					);
					thumb = ResConstant.FILE_SERVER_DOMAIN + "/"
							+ subfix.replaceAll(Matcher.quoteReplacement(File.separator), "/")
							+ "/"
								+ thumbName;
					// Only the certification watermark value is acted on; other non-empty values
					// leave the image unchanged.
					if (watermark != null && !"".equals(watermark)) {
						if (ResConstant.WATERMARK_CERTIFICATION.equals(watermark)) {
							// 保留原图后再添加水印
							String originalFileName = simpleFileName + "_original" + ext;
							File oFile = new File(storePath + File.separator + originalFileName);
							// The copy must come before watermarking so that "_original" holds the
							// unmarked image, while the stamp is written into distFile in place.
							FileUtils.copy(distFile, oFile);
							FileUtils.watermark(distFile, new File(watermark));
							original = ResConstant.FILE_SERVER_DOMAIN + "/"
									+ subfix.replaceAll(Matcher.quoteReplacement(File.separator), "/")
									+ "/"
									+ originalFileName;
						}
					}
				} else {
					// 直接保存文件
					multipartFile.transferTo(distFile);
				}
				// The URL is built from the same generated name and subdirectory, with separators
				// turned into "/".
				url = ResConstant.FILE_SERVER_DOMAIN + "/"
						+ subfix.replaceAll(Matcher.quoteReplacement(File.separator), "/")
						+ "/"
						+ fileName;
				if (extra) {
					if (FileType.audio.equals(fileType)) {
						// 解析音频信息
						Audio audio = FFMpegUtils.parseAudio(storePath + File.separator + fileName);
						// The parsed audio bean's properties are merged into the response via
						// json-lib bean conversion.
						result.putAll(JSONObject.fromObject(audio));
					} else if (FileType.video.equals(fileType)) {
						// 视频文件完整路径
						String fullPath = storePath + File.separator + fileName;
						Video video = FFMpegUtils.parseVideo(fullPath);
						// 截图作为封面
						FFMpegUtils.makeScreenCut(fullPath, fullPath + ".jpg", video.getResolution(), null);

						result.putAll(JSONObject.fromObject(video));
						result.put("cover", url + ".jpg");
						// These two bean properties are kept out of the JSON response.
						result.remove("srcFile");
						result.remove("destFile");

					}
				}
			} catch (Exception e) {
				// Any failure during saving, resizing or parsing is logged and rethrown as
				// ResException ("file save failed"); files already written stay on disk.
				e.printStackTrace();
				throw new ResException("文件保存失败");
			}
		}
		// Without a watermarked copy, "original" is the same as url.
		if ("".equals(original)) {
			original = url;
		}
		if (!"".equals(thumb)) {
			result.put("thumb", thumb);
		}
		result.put("url", url);
		// Local files have no private mode, so preview is always the plain url.
		result.put("preview", url);
		result.put("original", original);
		return result;
	}


	protected JSONObject doFileUpload(CommonsMultipartFile multipartFile, String ext) throws IOException {

		// A null ext becomes ".tmp"; in either case, a dot in the original name overrides it.
		if (ext == null) {
			ext = ".tmp";
		}
		String oFileName = multipartFile.getOriginalFilename();

		if (oFileName.contains(".")) {
			ext = oFileName.substring(oFileName.lastIndexOf(".")).toLowerCase();
		}
		// A random UUID names the object, with no date directory, unlike image uploads.
		String fileName = UUID.randomUUID() + ext;

		byte[] bytes = multipartFile.getBytes();

		// Null from the hook means the static QiNiuUtils upload is used.
		QiniuClient client = getQiniuClient();
		String url = "";
		if (client != null) {
			url = client.upload(bytes, fileName);
		} else {
			url = QiNiuUtils.upload(bytes, fileName);
		}
		JSONObject result = new JSONObject();
		result.put("url", url);
		return result;
	}

	protected JSONObject doFileUpload(CommonsMultipartFile multipartFile) throws IOException {
		return doFileUpload(multipartFile, ".tmp");
	}

	protected String getExt(String fileName, FileType fileType) {
		// Only the last dot counts. "photo.PNG" gives ".png", and "a.jsp.png" gives ".png".
		// "run.JSP" falls through to the type default, for example ".jpg" for an image.
		if (fileName.contains(".") && !SERVER_SCRIPT_EXTS.contains(fileName.substring(fileName.lastIndexOf(".")).toLowerCase())) {
			return fileName.substring(fileName.lastIndexOf(".")).toLowerCase();
		} else {
			if (FileType.image.equals(fileType)) {
				return ".jpg";
			} else if (FileType.audio.equals(fileType)) {
				return ".mp3";
			} else if (FileType.video.equals(fileType)) {
				return ".mp4";
			}
		}
		// This is also the result for a null or unmatched type when the name's extension cannot be
		// used.
		return ".tmp";
	}

	protected String getDateDir() {
		// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
		// The date follows the server's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		return df.format(new Date());
	}


	/**
	 * Subclasses override this to supply their own bucket client; the default of null routes
	 * uploads through QiNiuUtils.
	 */
	protected QiniuClient getQiniuClient() {
		return null;
	}

}
