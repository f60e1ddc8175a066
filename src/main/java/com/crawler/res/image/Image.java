package com.crawler.res.image;

import com.crawler.res.common.ResConstant;
import com.crawler.res.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class Image {
	
	public static final int THUMB_WIDTH = 200;
	public static final int THUMB_HEIGHT = 200;

	private FileInputStream srcStream;
	private File srcFile;
	private String fileName;
	private String mimeType;
	private long size;
	private String type;
	
	
	/**
	 * Copies the upload into a temp file named by a fresh file name plus the type derived from the
	 * MIME type, and keeps a stream open on it until removeTemp.
	 */
	public Image(CommonsMultipartFile multipartFile) throws Exception{
		this.mimeType = FileUtils.getMimeType(multipartFile);
		this.type = ImageScale.getType(mimeType);
		this.fileName = FileUtils.createFileName();
		this.srcFile = new File(ResConstant.TEMP_PATH, getFullName());
		if(!srcFile.exists()){
			srcFile.createNewFile();
		}
		multipartFile.transferTo(srcFile);
		this.srcStream = new FileInputStream(srcFile);
	}
	
	public ByteArrayOutputStream resize(int maxWidth, int maxHeight, int sizeLimit)throws IOException{
		if(ImageScale.TYPE_JPEG.equals(type)){
			float quality = 0.8f;
			// This initial copy of the source is always replaced by the first resize pass below.
			ByteArrayOutputStream outStream = ImageScale.toOutputStream(srcStream);
			// lower the JPEG quality step by step until the output fits the size limit
			do{
					outStream = ImageScale.resize(srcFile, maxWidth, maxHeight, type, quality);
					quality = (float) (quality - 0.1);
			}while(sizeLimit > 0 && outStream.size() > sizeLimit && quality > 0.4);
			return outStream;
		}else{
			return ImageScale.resize(srcFile, maxWidth, maxHeight, type);
		}
	}

	public byte[] getBytes() throws IOException {
		return Files.readAllBytes(srcFile.toPath());
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFullName(){
		return fileName + "." + type;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	/**
	 * Closes the stream opened in the constructor and deletes the temp copy.
	 */
	public void removeTemp(){
		IOUtils.closeQuietly(srcStream);
		if(srcFile.exists()){
			srcFile.delete();
		}
	}
}
