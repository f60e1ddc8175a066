package com.crawler.res.qiniu;

import com.crawler.res.common.ResProperties;
import com.qiniu.common.QiniuException;
import com.qiniu.processing.OperationManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.util.Auth;
import com.qiniu.util.UrlSafeBase64;

/**
 * One Qiniu bucket with its keys and the domain its files are served at. The upload and API hosts
 * come from the settings qiniu.up.host and qiniu.api.host (URLs); without qiniu.up.host the
 * bucket's region is looked up.
 */
public class QiniuClient {

	/**
	 * Read once, at class load; when set, it is used as the upload host instead of looking up the
	 * bucket's region.
	 */
	public static final String UP_HOST = ResProperties.getProperty("qiniu.up.host");
	public static final String API_HOST = ResProperties.getProperty("qiniu.api.host", "http://api.qiniu.com");

	private final Auth auth;
	private final String bucket;
	private final String domain;
	private final UploadManager uploadManager;
	private final OperationManager operationManager;

	public QiniuClient(String accessKey, String secretKey, String bucket, String domain) {
		this.auth = Auth.create(accessKey, secretKey);
		this.bucket = bucket;
		// The trailing slash is dropped so getUrl never doubles it: "host/" and key "a.jpg" give
		// "host/a.jpg". domain must not be null.
		this.domain = domain.replaceAll("/$", "");
		Configuration configuration;
		if (UP_HOST == null) {
			configuration = new Configuration(Region.autoRegion());
		} else {
			configuration = new Configuration(new Region.Builder().srcUpHost(UP_HOST).accUpHost(UP_HOST).apiHost(API_HOST).build());
			configuration.useHttpsDomains = UP_HOST.startsWith("https://");
		}
		this.uploadManager = new UploadManager(configuration);
		this.operationManager = new OperationManager(auth, configuration);
	}

	public String getUpToken() {
		// Scoped to the bucket only, unlike the per-key tokens used by upload.
		return auth.uploadToken(bucket);
	}

	/**
	 * Uploads under the key, replacing a file of that key, and answers the file's public URL.
	 */
	public String upload(byte[] bytes, String key) throws QiniuException {
		// The token names this key, which is what lets the put replace a file already stored under
		// it.
		uploadManager.put(bytes, key, auth.uploadToken(bucket, key));
		return getUrl(key);
	}

	public String upload(String filePath, String key) throws QiniuException {
		uploadManager.put(filePath, key, auth.uploadToken(bucket, key));
		return getUrl(key);
	}

	public String getUrl(String key) {
		// The key is appended as it is, with no URL encoding.
		return domain + "/" + key;
	}

	public String getPrivateDownloadUrl(String baseUrl) {
		return auth.privateDownloadUrl(baseUrl);
	}

	/**
	 * @param expires seconds the URL stays valid
	 */
	public String getPrivateDownloadUrl(String baseUrl, long expires) {
		return auth.privateDownloadUrl(baseUrl, expires);
	}

	/**
	 * Starts a persistent operation on the file of the key, its result saved under saveKey, and
	 * answers the persistent id to query its status with.
	 */
	public String pfop(String key, String fop, String saveKey) throws QiniuException {
		// The saveas target is "bucket:saveKey" in URL-safe Base64, piped after the operation with
		// "|".
		String fops = fop + "|saveas/" + UrlSafeBase64.encodeToString(bucket + ":" + saveKey);
		// No pipeline and no notify URL; true forces the operation even when saveKey already
		// exists.
		return operationManager.pfop(bucket, key, fops, null, null, true);
	}
}
