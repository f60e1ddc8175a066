/*
 * Static helpers that move files between remote URLs, the local file server and uploads through
 * QiNiuUtils, and that map public URLs to disk paths. A URL counts as local when it begins with
 * FILE_SERVER_DOMAIN or the thumbnail domain. getLocalPath turns such a URL into a disk path by
 * swapping that prefix for a storage root, and most other methods build on that mapping. Temp
 * uploads become permanent through save or replace, and remote files come in through syncToLocal
 * or saveToLoacl. Local files go out through the syncToQiniu overloads, which first transcode or
 * compress video with FFMpegUtils. getLocalPath, getFileInfo and createTempFile pass their input
 * through checkRelativePath, which rejects any ".." segment, before building a path.
 */
package com.crawler.res.utils;

import com.crawler.ffmpeg.bean.Video;
import com.crawler.ffmpeg.utils.FFMpegUtils;
import com.crawler.file.model.TempFile;
import com.crawler.res.bean.FileBaseInfo;
import com.crawler.res.common.FileType;
import com.crawler.res.common.ResConstant;
import com.crawler.res.exception.ResException;

import eu.medsea.mimeutil.MimeUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

import static com.crawler.res.common.ResConstant.FILE_SERVER_DOMAIN;
import static com.crawler.res.common.ResConstant.FILE_SERVER_FULL_TEMP_PATH;
import static com.crawler.res.common.ResConstant.FILE_SERVER_PATH;
import static com.crawler.res.common.ResConstant.FILE_SERVER_TEMP_DIR;
import static com.crawler.res.common.ResConstant.FILE_SERVER_THUMB;
import static com.crawler.res.common.ResConstant.FILE_SERVER_THUMB_DOMAIN;
import static com.crawler.res.common.ResConstant.FILE_TEMP_URL;

public class FileUtils {
    private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

    static {
        // Registers the magic-number detector, so MimeUtil judges type from file content rather
        // than from the file extension; getFileType depends on this.
        MimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
    }


    /**
     * A random UUID salted with the current time is hashed, and the 16 middle hex characters
     * (indexes 8 to 23 of the 32) are used as a collision-resistant file name.
     */
    public static String createFileName() {
        String md5 = md5(UUID.randomUUID().toString(), System.currentTimeMillis());
        return md5.substring(8, 24);
    }


    /**
     * Same slicing as createFileName, but deterministic: equal message and salt always give the
     * same 16 characters.
     */
    public static String shortMd5(String message, String salt) {
        String md5 = md5(message, salt);
        return md5.substring(8, 24);
    }


    /**
     * The salt is appended in braces before hashing, so message "abc" with salt "x" hashes
     * "abc{x}". A null salt or the empty string leaves the message unchanged. If MD5 or UTF-8 is
     * unavailable, the current time in milliseconds is returned instead of a hash.
     */
    public static String md5(String message, Object salt) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            if (salt != null && !"".equals(salt)) {
                message += "{" + salt.toString() + "}";
            }
            byte[] digest = messageDigest.digest(message.getBytes("utf-8"));
            return Hex.encodeHexString(digest);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return String.valueOf(System.currentTimeMillis());
        }
    }


    /**
     * Lets the file type be detected from content, skips compression and deletes the local source
     * after the upload.
     */
    public static String syncToQiniuAndDelete(String url) {
        return syncToQiniu(url, null, false, true);
    }


    public static String syncToQiniu(String url) {
        return syncToQiniu(url, null, false, false);
    }


    public static String syncToQiniu(String url, boolean compressed, boolean remove) {
        return syncToQiniu(url, null, compressed, remove);
    }


    /**
     * Only temp URLs are copied; any other URL is returned untouched. For a temp URL of
     * DOMAIN/TEMPDIR/x/a.jpg, the file is copied to FILE_SERVER_PATH/x/a.jpg, with slashes turned
     * into the platform separator, and DOMAIN/x/a.jpg is returned. The temp file itself is left in
     * place.
     */
    public static String save(String tempUrl) {
        String url = tempUrl;
        if (FileUtils.isTemp(tempUrl)) {
            String srcFilePath = getLocalPath(tempUrl);
            String destFilePath = tempUrl
                    .replace(FILE_SERVER_DOMAIN + "/" + FILE_SERVER_TEMP_DIR, FILE_SERVER_PATH)
                    .replaceAll("/", Matcher.quoteReplacement(File.separator));
            FileUtils.copy(srcFilePath, destFilePath);
            url = tempUrl.replace(FILE_SERVER_DOMAIN + "/" + FILE_SERVER_TEMP_DIR, FILE_SERVER_DOMAIN);
        }
        return url;
    }


    /**
     * A match runs from the temp prefix up to the next quote, comma or semicolon, so this works
     * inside JSON or comma-separated text. The matcher scans the original string, so replacing
     * text in content does not shift its positions. A URL that occurs twice is found twice and
     * copied twice.
     */
    public static String replace(String content) {
        Pattern pattern = Pattern.compile(FILE_SERVER_DOMAIN + "/" + FILE_SERVER_TEMP_DIR + "/[^\",;]+");
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String tempUrl = matcher.group();
            String url = FileUtils.save(tempUrl);
            content = content.replace(tempUrl, url);
        }
        return content;
    }


    /**
     * The URL is returned unchanged if it is not on the local domain or its file is missing. The
     * upload key is the URL without DOMAIN/, so DOMAIN/a/b.avi is uploaded as a/b.avi. Video that
     * is not .mp4 is first transcoded to an .mp4 in the temp directory; an .mp4 is shrunk only
     * when compressed is set and its bit rate is above 900.
     */
    public static String syncToQiniu(String url, FileType fileType, boolean compressed, boolean remove) {
        try {
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            if (!url.startsWith(FILE_SERVER_DOMAIN)) {
                return url;
            }
            String ext = "";
            if (fileName.contains(".")) {
                ext = fileName.substring(fileName.lastIndexOf("."));
            }
            String srcFilePath = getLocalPath(url);
            File srcFile = new File(srcFilePath);
            if (!srcFile.exists()) {
                return url;
            }
            if (fileType == null) {
                fileType = getFileType(srcFile);
            }
            // The key keeps the original extension even when the uploaded content is the
            // transcoded .mp4.
            String qiniuFileName = url.replace(FILE_SERVER_DOMAIN + "/", "");
            if (FileType.video.equals(fileType)) {
                String baseFileName = fileName.substring(0, fileName.length() - ext.length());
                if (!".mp4".equals(ext)) {   //普通视频
                    // FILE_SERVER_FULL_TEMP_PATH is joined to the name with no separator, so the
                    // constant has to end with one.
                    String destFilePath = FILE_SERVER_FULL_TEMP_PATH + baseFileName + ".mp4";
                    Video video = FFMpegUtils.parseVideo(srcFilePath);
                    FFMpegUtils.videoTransfer(srcFilePath, destFilePath, video.getDestResolution(), video.getTranspose());
                    File destFile = new File(destFilePath);
                    url = QiNiuUtils.uploadVideo(destFilePath, qiniuFileName);
                    // The transcoded or compressed copy is deleted right after the upload. The
                    // original is deleted only when remove is set.
                    destFile.delete();
                } else {    //mp4视频
                    if (compressed) {     //需要压缩
                        String destFilePath = FILE_SERVER_FULL_TEMP_PATH + baseFileName + "_min.mp4";
                        Video video = FFMpegUtils.parseVideo(srcFilePath);
                        if (video.getBitRate() > 900) {    //视频质量大于900。压缩
                            FFMpegUtils.resize(srcFilePath, destFilePath, "800k", video.getDestResolution());
                            File destFile = new File(destFilePath);
                            url = QiNiuUtils.uploadVideo(destFilePath, qiniuFileName);
                            destFile.delete();
                        } else {    //视频质量<=900。忽略压缩
                            url = QiNiuUtils.uploadVideo(srcFilePath, qiniuFileName);
                        }
                    } else {    //无压缩
                        url = QiNiuUtils.uploadVideo(srcFilePath, qiniuFileName);
                    }
                }
            } else {
                url = QiNiuUtils.upload(srcFilePath, qiniuFileName);
            }
            // This runs only if no IOException or InterruptedException was thrown before it. After
            // such a failure the method logs it and returns whichever url value was last assigned.
            if (remove) {
                srcFile.delete();
            }
        } catch (IOException | InterruptedException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return url;
    }


    /**
     * 获取URL指向图片的属性值，包括宽、高和尺寸（单位为字节）
     *
     * @param url 网络图片地址
     * @return
     */
    public static JSONObject imageInfo(String url) {
        // For a local file, an empty object is returned when the file is missing or ImageIO cannot
        // decode it. Otherwise width, height and byte size are set.
        if (FileUtils.isLoacl(url)) {
            JSONObject info = new JSONObject();
            try {
                String srcFilePath = getLocalPath(url);
                File file = new File(srcFilePath);
                if (file.exists()) {
                    BufferedImage image = ImageIO.read(file);
                    if (image != null) {
                        info.put("width", image.getWidth());
                        info.put("height", image.getHeight());
                        info.put("size", file.length());
                    }
                }
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
            return info;
        } else {
            return QiNiuUtils.imageInfo(url);
        }
    }


    /**
     * 获取视频属性值
     *
     * @param url 视频地址
     * @return
     */
    public static JSONObject avinfo(String url) {
        // The Video bean's properties are merged in, then its srcFile and destFile entries are
        // removed so that server paths do not reach the result. The file size in bytes is then
        // added.
        if (FileUtils.isLoacl(url)) {
            JSONObject info = new JSONObject();
            try {
                String srcFilePath = getLocalPath(url);
                File file = new File(srcFilePath);
                if (file.exists()) {
                    Video video = FFMpegUtils.parseVideo(srcFilePath);
                    info.putAll(JSONObject.fromObject(video));

                    info.remove("srcFile");
                    info.remove("destFile");
                    info.put("size", file.length());
                }
            } catch (IOException | InterruptedException ex) {
                logger.error(ex.getMessage(), ex);
            }
            return info;
        } else {
            return QiNiuUtils.avinfo(url);
        }
    }


    /**
     * 截取视频画面作为视频封面
     *
     * @param url
     * @param width
     * @param height
     * @return
     */
    public static String getVideoCover(String url, int width, int height) {
        // The cover JPEG is written next to the video. Its name is made by replacing the last
        // seven characters of both the disk path and the URL with three random hex characters plus
        // ".jpg", which keeps the returned URL and the written file in step. An empty string is
        // returned when the file is missing or ffmpeg fails.
        if (FileUtils.isLoacl(url)) {
            try {
                String srcFilePath = getLocalPath(url);
                File file = new File(srcFilePath);
                if (file.exists()) {
                    Video video = FFMpegUtils.parseVideo(srcFilePath);
                    String extName = createFileName().substring(0, 3) + ".jpg";
                    FFMpegUtils.makeScreenCut(srcFilePath, srcFilePath.substring(0, srcFilePath.length()-7) + extName, video.getResolution(), null);
                    return url.substring(0, url.length()-7) + extName;
                } else {
                    return "";
                }
            } catch (IOException | InterruptedException ex) {
                logger.error(ex.getMessage(), ex);
                return "";
            }
        } else {
            return QiNiuUtils.getVideoCover(url, width, height);
        }
    }


    /**
     * Thumbnail URLs count as local too, so callers can resolve them to disk through getLocalPath.
     */
    public static boolean isLoacl(String url) {
        return url.startsWith(FILE_SERVER_DOMAIN) || isThumb(url);
    }

    public static boolean isThumb(String url){
        // The null check lets thumbnails be turned off simply by leaving FILE_SERVER_THUMB_DOMAIN
        // unset.
        return FILE_SERVER_THUMB_DOMAIN != null && url.startsWith(FILE_SERVER_THUMB_DOMAIN);
    }

    public static boolean isTemp(String url) {
        return url.startsWith(FILE_SERVER_DOMAIN + "/" + FILE_SERVER_TEMP_DIR + "/");
    }


    /**
     * The thumbnail domain is tested first. Only one prefix is swapped, so DOMAIN/a/b.jpg becomes
     * FILE_SERVER_PATH with a and b.jpg appended using the platform separator. A URL on neither
     * domain goes through the same replace calls, and only its slashes change.
     */
    public static String getLocalPath(String url) {
        checkRelativePath(url);
        if(isThumb(url)){
            return url.replace(FILE_SERVER_THUMB_DOMAIN, FILE_SERVER_THUMB)
                    .replaceAll("/", Matcher.quoteReplacement(File.separator));
        }
        return url.replace(FILE_SERVER_DOMAIN, FILE_SERVER_PATH)
                .replaceAll("/", Matcher.quoteReplacement(File.separator));
    }

    /**
     * Splits on both slash kinds, so "a/../b" and "a\..\b" throw, while a name such as "a..b" is
     * allowed because ".." must be a whole segment.
     */
    private static void checkRelativePath(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                throw new ResException("非法文件路径");
            }
        }
    }

    /**
     * Returns null when thumbnails are not configured or the input is null, so callers must check
     * for null.
     */
    public static String getThumbPath(String localPath){
        if(FILE_SERVER_THUMB != null && localPath != null){
            return localPath.replace(FILE_SERVER_PATH, FILE_SERVER_THUMB)
                    .replaceAll("/", Matcher.quoteReplacement(File.separator));
        }
        return null;
    }

    public static String getThumbUrl(String url){
        if(FILE_SERVER_THUMB_DOMAIN != null && url != null){
            return url.replace(FILE_SERVER_DOMAIN, FILE_SERVER_THUMB_DOMAIN);
        }
        return null;
    }

    /**
     * A non-local URL is first downloaded into the "download" folder of today's date directory,
     * and its new local URL is then mapped to disk. A download failure becomes a ResException.
     */
    public static String getLocalPath(String url, boolean forceDownload) {
        if(!isLoacl(url)){
            try {
                url = FileUtils.syncToLocal(url);
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
                throw new ResException("网络文件下载失败");
            }
        }
        return getLocalPath(url);
    }

    /**
     * Returns null rather than throwing when nothing exists at the mapped path.
     */
    public static File getLocalFile(String url) {
        String path = getLocalPath(url);
        File file = new File(path);
        if (file.exists()) {
            return file;
        }
        return null;
    }


    /**
     * 获取文件Mime类型
     *
     * @param file
     * @return
     */
    public static String getMimeType(File file) {
        // Returns the string form of the whole detected collection, not a single type.
        Collection<?> mimeTypes = MimeUtil.getMimeTypes(file);
        return mimeTypes.toString();
    }

    /**
     * 获取文件Mime类型
     *
     * @param file
     * @return
     */
    public static String getMimeType(CommonsMultipartFile file) {
        Collection<?> mimeTypes = MimeUtil.getMimeTypes(file.getBytes());
        return mimeTypes.toString();
    }


    /**
     * 获取文件类型
     * 分类包括：image | video | audio | file
     *
     * @param file
     * @return
     */
    public static FileType getFileType(File file) {
        // Only the start of that string is tested, so when several types are detected the first
        // one listed decides the category. Anything unmatched falls back to FileType.file.
        String mimeType = getMimeType(file);
        if (mimeType != null) {
            if (mimeType.startsWith("video")) {
                return FileType.video;
            } else if (mimeType.startsWith("audio")) {
                return FileType.audio;
            } else if (mimeType.startsWith("image")) {
                return FileType.image;
            }
        }
        return FileType.file;
    }


    public static void copy(File srcFile, File destFile) {
        try {
            org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ResException("文件复制失败");
        }
    }


    /**
     * Unlike the File overload, this one checks that the source exists and puts the missing path
     * in the exception message.
     */
    public static void copy(String srcFilePath, String destFilePath) {
        File srcFile = new File(srcFilePath);
        File destFile = new File(destFilePath);
        if (!srcFile.exists()) {
            throw new ResException("源文件不存在" + srcFilePath);
        }
        try {
            org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ResException("文件复制失败");
        }
    }


    public static void move(String srcFilePath, String destFilePath) {
        File srcFile = new File(srcFilePath);
        File destFile = new File(destFilePath);
        if (!srcFile.exists()) {
            throw new ResException("源文件不存在");
        }
        try {
            org.apache.commons.io.FileUtils.moveFile(srcFile, destFile);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new ResException("文件移动失败");
        }
    }


    /**
     * Only the connect timeout is set, to 10 seconds. Any IOException, including a failed
     * response, is logged and null is returned, so callers must check for null.
     */
    public static byte[] urlToByte(String spec) {
        try {
            URL url = new URL(spec);
            URLConnection con = url.openConnection();
            con.setConnectTimeout(10000);
            try (InputStream is = con.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n = 0;
                while (-1 != (n = is.read(buffer))) {
                    output.write(buffer, 0, n);
                }
                return output.toByteArray();
            }
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }


    /**
     * 将spec指向的文件同步到本地服务器
     *
     * @param spec
     * @param dir
     * @return
     * @throws IOException
     */
    public static String syncToLocal(String spec, String dir, String ext) throws IOException {
        // Already-local URLs are returned as they are. A null or empty ext is taken from the
        // remote name, including its dot. The stored name is always a fresh random one, so remote
        // names never clash on disk.
        String fileName = spec.substring(spec.lastIndexOf("/") + 1);
        if (spec.startsWith(ResConstant.FILE_SERVER_DOMAIN)) {
           return spec;
        }
        if (ext == null) {
            ext = "";
        }
        if ("".equals(ext) && fileName.contains(".")) {
            ext = fileName.substring(fileName.lastIndexOf("."));
        }
        fileName = FileUtils.createFileName() + ext;

        // Files land under FILE_SERVER_PATH/yyyyMMdd/dir. For dir "download" and ext ".png", the
        // result is DOMAIN/yyyyMMdd/download/ followed by 16 hex characters and ".png".
        String dateDir = getDateDir();
        String subfix = dateDir + File.separator + dir;
        String storePath = ResConstant.FILE_SERVER_PATH + File.separator + subfix;
        File filepath = new File(storePath, fileName);
        if (!filepath.getParentFile().exists()) {
            filepath.getParentFile().mkdirs();
        }

        URL url = new URL(spec);
        URLConnection con = url.openConnection();
        try (FileOutputStream out = new FileOutputStream(filepath); InputStream ins = con.getInputStream()) {
            byte[] b = new byte[1024];
            int i = 0;
            while ((i = ins.read(b)) != -1) {
                out.write(b, 0, i);
            }
        }

        // Separators are turned back into slashes so the URL is the same on any platform.
        return ResConstant.FILE_SERVER_DOMAIN + "/" + subfix.replaceAll(Matcher.quoteReplacement(File.separator), "/") + "/" + fileName;
    }


    public static String syncToLocal(String spec) throws IOException {
        return FileUtils.syncToLocal(spec, "download");
    }


    /**
     * 将spec指向的文件同步到本地服务器
     *
     * @param spec
     * @param dir
     * @return
     * @throws IOException
     */
    public static String syncToLocal(String spec, String dir) throws IOException {
        return FileUtils.syncToLocal(spec, dir, null);
    }


    /**
     * 将公网文件保存到本地服务器
     *
     * @param spec
     * @param filePath
     * @param fileName
     * @return
     */
    public static String saveToLoacl(String spec, String filePath, String fileName) {
        // Unlike syncToLocal, this keeps the caller's file name, or the remote one when none is
        // given. That means an existing file at that path is overwritten.
        try {
            if (spec.startsWith(ResConstant.FILE_SERVER_DOMAIN)) {
                return spec;
            }
            if(fileName == null || "".equals(fileName)){
                fileName = spec.substring(spec.lastIndexOf("/") + 1);
            }
            String storePath = ResConstant.FILE_SERVER_PATH + File.separator + filePath;
            File filepath = new File(storePath, fileName);
            if (!filepath.getParentFile().exists()) {
                filepath.getParentFile().mkdirs();
            }

            URL url = new URL(spec);
            URLConnection con = url.openConnection();
            try (FileOutputStream out = new FileOutputStream(filepath); InputStream ins = con.getInputStream()) {
                byte[] b = new byte[1024];
                int i = 0;
                while ((i = ins.read(b)) != -1) {
                    out.write(b, 0, i);
                }
            } catch (IOException ex) {
                // Removes the partly written file so that a failed download leaves nothing behind.
                filepath.delete();
                throw ex;
            }

            return ResConstant.FILE_SERVER_DOMAIN + "/" + filePath.replaceAll(Matcher.quoteReplacement(File.separator), "/") + "/" + fileName;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        // Reached only after a failure. Handing back the original remote URL lets callers continue
        // with the unsaved link.
        return spec;
    }


    /**
     * 转存至本地，已过期
     *
     * @param spec
     * @param filePath
     * @return
     */
    @Deprecated
    public static String transfer(String spec, String filePath) {
        return saveToLoacl(spec, filePath, null);
    }


    public static String getDateDir() {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");//设置日期格式
        return df.format(new Date());
    }


    /**
     * 图片转换为Base64格式字符串
     *
     * @param path
     * @return
     */
    public static String toBase64(String path) {
        InputStream inputStream = null;
        byte[] data = null;
        try {
            inputStream = new FileInputStream(path);
            data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return Base64.encodeBase64String(data);
    }


    /**
     * Does nothing when the watermark file is missing. The mark is scaled to WATERMARK_RATE of the
     * image width, keeps its aspect ratio and is centred. For example, if the rate were 0.2 on a
     * 1000x600 image with a 400x100 mark: lw=200, lh=100*200/400=50, wx=400 and wy=275. The image
     * file is always overwritten as JPEG, whatever its extension.
     */
    public static void watermark(File imageFile, File watermark) throws IOException {
        if (watermark.exists()) {
            BufferedImage source = ImageIO.read(imageFile);
            // 画到不透明的画布上，带透明通道的图片（如PNG）才能写成JPEG
            BufferedImage bufferedImage = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D gs = bufferedImage.createGraphics();
            gs.drawImage(source, 0, 0, Color.WHITE, null);
            int width = bufferedImage.getWidth();
            int height = bufferedImage.getHeight();
            BufferedImage watermarkImage = ImageIO.read(watermark);

            float rate = ResConstant.WATERMARK_RATE;
            int lw = (int) (width * rate);
            int lh = watermarkImage.getHeight() * lw / watermarkImage.getWidth();
            int wx = (width - lw) / 2;
            int wy = (height - lh) / 2;

            // SRC_ATOP with full opacity draws the mark only where the canvas is opaque, which is
            // everywhere on this RGB canvas, so the mark's own alpha decides how it blends.
            gs.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1.0f));
            gs.drawImage(watermarkImage, wx, wy, lw, lh, null);
            gs.dispose();
            ImageIO.write(bufferedImage, "JPEG", imageFile);
        }
    }


    /**
     * 根据byte数组，生成文件
     *
     * @param bytes 文件数组
     */
    public static void bytes2File(byte[] bytes, File distFile) throws IOException {
        // Missing parent directories are created. Write errors reach the caller, while errors from
        // closing the streams are only printed.
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            if(!distFile.getParentFile().exists()) {
                distFile.getParentFile().mkdirs();
            }
            fos = new FileOutputStream(distFile);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }


    /**
     * 根据文件名，获取上传的文件信息
     *
     * @param fileName
     * @return
     */
    public static FileBaseInfo getFileInfo(String fileName) {

        // fileName is a slash-separated path relative to the storage root. It is converted to
        // backslashes on Windows, and its parent directory is created, but the file itself is not.
        // "a/b.jpg" gives the URL DOMAIN/a/b.jpg and the path FILE_SERVER_PATH/a/b.jpg. A name
        // with no directory part uses the root as its directory, because lastIndexOf then finds
        // the separator added at the join.
        checkRelativePath(fileName);
        String separator = File.separator;
        String url = ResConstant.FILE_SERVER_DOMAIN + "/" + fileName;
        if ("\\".equals(separator)) {
            fileName = fileName.replaceAll("/", "\\\\");
        }
        String filePath = ResConstant.FILE_SERVER_PATH + separator + fileName;
        String fileDirPath = filePath.substring(0, filePath.lastIndexOf(separator));

        File fileDir = new File(fileDirPath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        FileBaseInfo info = new FileBaseInfo();
        info.setPath(filePath);
        info.setUrl(url);

        return info;
    }


    public static String getAbsolutePath(String dirName) {
        // A plain join of root and name; no directory is created.
        return ResConstant.FILE_SERVER_PATH + File.separator + dirName;
    }


    /**
     * Deletes depth-first, so each directory is emptied before its own delete call. Any failure to
     * delete is ignored.
     */
    public static void deleteDirectory(File dir){
        if(dir == null){
            return;
        }
        if(!dir.exists()){
            return;
        }
        if(dir.isDirectory()){
            File[] files = dir.listFiles();
            for(File file : files){
                deleteDirectory(file);
            }
            dir.delete();
        }else if(dir.isFile()){
            dir.delete();
        }
    }


    /**
     * Collects regular files at any depth. Directories themselves are never added to the list.
     */
    public static List<File> findAllFile(File dir){
        List<File> files = new ArrayList<>();
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                files.addAll(findAllFile(file));
            } else if(file.isFile()) {
                files.add(file);
            }
        }

        return files;
    }



    /**
     * 根据文件名创建临时文件
     *
     * @param fileName
     * @return
     */
    public static TempFile createTempFile(String fileName) {

        // Places the file under the temp root in a per-day "other" folder and creates that folder.
        // The file is not created. The returned URL follows the same date/other/name layout under
        // FILE_TEMP_URL, so passing it to save later moves the file out of temp.
        checkRelativePath(fileName);
        String dateDir = getDateDir();
        String subfix = dateDir + File.separator + "other";
        File file = new File(FILE_SERVER_FULL_TEMP_PATH + subfix + File.separator + fileName);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        String url = FILE_TEMP_URL + "/" + subfix.replaceAll(Matcher.quoteReplacement(File.separator), "/") + "/" + fileName;

        TempFile tempFile = new TempFile();
        tempFile.setFile(file);
        tempFile.setUrl(url);

        return tempFile;
    }
}
