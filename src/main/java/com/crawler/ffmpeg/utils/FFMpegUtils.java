/*
 * Wraps the ffmpeg and mencoder command-line tools: each public method builds an argument list,
 * runs the tool, and either parses its text report or leaves an output file at the given path. The
 * static initializer fixes the binary locations once, from the OS name and a configured base
 * directory. Every method but processAvi runs its list through exec, which merges the tool's error
 * stream into its output, echoes each line and returns the whole text. parseAudio and parseVideo
 * then pull type, duration, bitrate, formats, resolution and rotation out of that text with
 * regular expressions.
 */
package com.crawler.ffmpeg.utils;

import com.crawler.ffmpeg.bean.Audio;
import com.crawler.ffmpeg.bean.Video;
import com.crawler.ffmpeg.exception.FFmpegException;
import com.crawler.res.common.ResProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFMpegUtils {

	/**
	 * Base directory for the bundled binaries; it is "/data" when the ffmpeg.context.path property
	 * is absent.
	 */
	private static final String CONTEXT_PATH = ResProperties.getProperty("ffmpeg.context.path", "/data");
	private static final String FONT_FILE = ResProperties.getProperty("ffmpeg.font.file");

	private static String ffmpegUri;
	private static String mencoderUri;

	static {
		// Picks the binary pair by OS: an os.name starting with "win" in any case, such as
		// "Windows 10", gets the .exe files under windows, and anything else gets the files under
		// linux.
		if (ffmpegUri == null) {
			Properties prop = System.getProperties();
			String os = prop.getProperty("os.name");
			if (os.toLowerCase().startsWith("win")) {
				ffmpegUri = CONTEXT_PATH + "/ffmpeg/windows/ffmpeg.exe";
				mencoderUri = CONTEXT_PATH + "/ffmpeg/windows/mencoder.exe";
			} else {
				ffmpegUri = CONTEXT_PATH + "/ffmpeg/linux/ffmpeg";
				mencoderUri = CONTEXT_PATH + "/ffmpeg/linux/mencoder";
			}
		}

	}

	public static String getFfmpegUri() {
		return ffmpegUri;
	}

	public static String getMencoderUri() {
		return mencoderUri;
	}

	/**
	 * 先来解析audio
	 * 
	 * @param filePath
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static Audio parseAudio(String filePath)
			throws IOException, InterruptedException {

		// 获取视频解析结果
		List<String> cmd = new ArrayList<String>();
		cmd.add(getFfmpegUri());
		cmd.add("-i");
		cmd.add(filePath);

		Audio audio = new Audio();
		String result = exec(cmd);
		// exec starts from the empty literal and prepends a newline to each line, so this holds
		// only when the tool printed nothing at all.
		if (result == "") {
			throw new FFmpegException("视频文件解析失败");
		}
		// Group 1 is everything between "Input #0, " and the first ", from", and it becomes the
		// type.
		Matcher matcherInput = Pattern.compile("Input #0, (.*?), from (.*?)")
				.matcher(result);
		Matcher baseMatcher = Pattern
				.compile("Duration: (.*?),(.*?)bitrate: (\\d*) kb\\/s")
				.matcher(result);
		// 匹配音频格式,采样率
		Matcher audioMatcher = Pattern.compile("Audio: (\\w*)(.*?), (\\d*) Hz")
				.matcher(result);
		if (matcherInput.find()) {
			audio.setType(matcherInput.group(1));
		}

		if (baseMatcher.find()) {
			// Duration text like "00:01:30.50" becomes 90 seconds; the bitrate is the kb/s figure
			// as printed.
			audio.setDuration(runtimeToSecond(baseMatcher.group(1)));
			audio.setBitRate(Long.parseLong(baseMatcher.group(3)));
		}
		if (audioMatcher.find()) {
			audio.setFormat(audioMatcher.group(1));
		}

		return audio;
	}

	public static Video parseVideo(String filePath)
			throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(getFfmpegUri());
		cmd.add("-i");
		cmd.add(filePath);

		Video video = new Video();
		video.setSrcFile(filePath);

		String result = exec(cmd);
		if (result == "") {
			throw new FFmpegException("视频文件解析失败");
		}
		Matcher matcherInput = Pattern.compile("Input #0, (.*?), from (.*?)")
				.matcher(result);
		Matcher baseMatcher = Pattern
				.compile("Duration: (.*?), start: (.*?), bitrate: (\\d*) kb\\/s")
				.matcher(result);
		// 匹配视频编码及后续视频流信息
		Matcher videoMatcher = Pattern
				.compile("Video: (\\w*)(.*?), (.*?), (.*?)[\\s\\S]*")
				.matcher(result);
		// 匹配音频格式,采样率
		Matcher audioMatcher = Pattern.compile("Audio: (\\w*)(.*?), (\\d*) Hz")
				.matcher(result);
		// 获取视频旋转角度
		Matcher rotateMatcher = Pattern
				.compile("rotate(\\s*):(\\s*)(\\d+)").matcher(result);

		if (matcherInput.find()) {
			video.setType(matcherInput.group(1));
		}

		if (baseMatcher.find()) {
			video.setDuration(runtimeToSecond(baseMatcher.group(1)));
			video.setBitRate(Integer.parseInt(baseMatcher.group(3)));
		}
		if (rotateMatcher.find()) {
			int rotate = Integer.parseInt(rotateMatcher.group(3));
			// Normalises the angle into 0..359, so a tag of 360 is stored as 0.
			video.setRotate((rotate + 360) % 360);
		}
		if (videoMatcher.find()) {
			// The pattern ends in [\s\S]*, so group 0 runs from the first "Video:" to the end of
			// the report, and the searches below also see text from later streams.
			String videoInfo = videoMatcher.group(0);
			// Takes the first WIDTHxHEIGHT with no leading zero, e.g. "1280x720";
			// setDestResolution runs only after a resolution has been set.
			Matcher m = Pattern.compile("([1-9]\\d*x[1-9]\\d*)")
					.matcher(videoInfo);
			if (m.find()) {
				video.setResolution(m.group(0));
				video.setDestResolution();
			}
			m = Pattern.compile("Unknown format").matcher(videoInfo);
			if (m.find()) {
				// 说明不支持该文件
				video.setSupport(false);
			} else {
				video.setSupport(true);
			}
			video.setVideoFormat(videoMatcher.group(1));
		}
		if (audioMatcher.find()) {
			video.setAudioFormat(audioMatcher.group(1));
		}

		return video;
	}

	/**
	 * 先处理avi文件
	 * 
	 * @param originFileUri
	 * @param fileSavePath
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static Process processAvi(String originFileUri, String fileSavePath)
			throws IOException, InterruptedException {
		// The caller owns the returned process: it is neither waited for nor read here, so the
		// caller must drain its output and wait for it.
		List<String> cmd = new ArrayList<String>();
		cmd.add(getMencoderUri());
		cmd.add(originFileUri);
		cmd.add("-ovc");
		cmd.add("lavc");
		cmd.add("-oac");
		cmd.add("mp3lame");
		cmd.add("-lavcopts");
		cmd.add("acodec=mp3:abitrate=64:vbitrate=600");
		cmd.add("-xvidencopts");
		cmd.add("bitrate=600");
		cmd.add("-vf");
		cmd.add("scale=320:-3");
		cmd.add("-of");
		cmd.add("avi");
		cmd.add("-o");
		cmd.add(fileSavePath);

		ProcessBuilder processBuilder = new ProcessBuilder();
		processBuilder.command(cmd);

		return processBuilder.start();
	}

	/**
	 * 截图
	 */
	public static void makeScreenCut(String filePath, String imageSavePath,
			String screenSize, String transpose)
			throws IOException, InterruptedException {

		List<String> cmd = new ArrayList<String>();
		cmd.add(getFfmpegUri());
		cmd.add("-i");
		cmd.add(filePath);
		cmd.add("-y");
		cmd.add("-f");
		cmd.add("image2");
		// Seeks to second 1 and keeps 0.001 s, so image2 writes a single frame; -y lets it
		// overwrite an existing image.
		cmd.add("-ss");
		cmd.add("1");
		cmd.add("-t");
		cmd.add("0.001");
		// transpose is passed whole as the -vf filter string and is skipped when null or empty.
		if (!StringUtils.isNullOrEmpty(transpose)) {
			cmd.add("-vf");
			cmd.add(transpose);
		}
		cmd.add("-s");
		cmd.add(screenSize);
		cmd.add(imageSavePath);

		exec(cmd);
	}

	public static void audioTransfer(String filePath, String fileSavePath,
			int audioBitRate, int audioSampleRate)
			throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(getFfmpegUri());
		cmd.add("-i");
		cmd.add(filePath);
		cmd.add("-y");
		cmd.add("-ab");
		cmd.add(Integer.toString(audioBitRate));
		cmd.add("-ar");
		cmd.add(Integer.toString(audioSampleRate));
		cmd.add("-ac");
		// -ac 1 writes one channel; the bit rate is in bits per second and the sample rate in Hz.
		cmd.add("1");
		cmd.add(fileSavePath);

		exec(cmd);
	}

	/**
	 * 转为libxvid
	 * 
	 * @param filePath
	 * @return 临时文件
	 * @throws Exception
	 */
	public static String toLibxvid(String filePath) throws Exception {
		String ext = StringUtils.getExtension(filePath);
		// Puts ".tmp" before the extension, e.g. "/v/a.avi" becomes "/v/a.tmp.avi"; replace acts
		// on every occurrence of the dotted extension in the path.
		String fileSavePath = filePath.replace("." + ext, ".tmp." + ext);

		List<String> cmd = new ArrayList<String>();
		cmd.add(getFfmpegUri());
		cmd.add("-i");
		cmd.add(filePath);
		cmd.add("-y");
		cmd.add("-c:v");
		cmd.add("libxvid");
		cmd.add(fileSavePath);

		exec(cmd);
		return fileSavePath;
	}

	public static void resize(String filePath, String savePath, String bitRate,
			String resolution) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(getFfmpegUri());
		cmd.add("-i");
		cmd.add(filePath);
		cmd.add("-b:v");
		cmd.add(bitRate);
		cmd.add("-s");
		cmd.add(resolution);
		cmd.add(savePath);

		exec(cmd);
	}

	public static void videoTransfer(String filePath, String savePath,
			String resolution, int audioBitRate, int audioSampleRate,
			double quality, String preset, double fps, String transpose)
					throws IOException, InterruptedException {

		List<String> cmd = new ArrayList<String>();
		cmd.add(getFfmpegUri());
		cmd.add("-i");
		cmd.add(filePath);
		cmd.add("-y");
		cmd.add("-ab");
		cmd.add(Integer.toString(audioBitRate));
		cmd.add("-ar");
		cmd.add(Integer.toString(audioSampleRate));
		cmd.add("-r");
		cmd.add(Double.toString(fps));
		// quality is the -crf value, where a lower number means higher quality.
		cmd.add("-crf");
		cmd.add(Double.toString(quality));
		cmd.add("-preset");
		cmd.add(preset);
		cmd.add("-profile:v");
		cmd.add("baseline");
		if (!StringUtils.isNullOrEmpty(transpose)) {
			cmd.add("-vf");
			cmd.add(transpose);
			// Once the filter has turned the pixels, the stream's rotate tag is reset to 0 so
			// players do not turn the picture a second time.
			cmd.add("-metadata:s:v:0");
			cmd.add("rotate=0");
		}
		cmd.add("-s");
		cmd.add(resolution);
		cmd.add(savePath);

		exec(cmd);
	}

	public static void videoTransfer(String filePath, String savePath,
			String resolution, String transpose)
					throws IOException, InterruptedException {
		// Defaults: 43000 b/s audio at 44100 Hz, crf 23, the medium preset and 15 fps.
		videoTransfer(filePath, savePath, resolution, 43000, 44100, 23.0,
				"medium", 15.0, transpose);
	}

	public static void markText(String filePath, String savePath, String text,
			int x, int y, int fontSize) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(getFfmpegUri());
		cmd.add("-i");
		cmd.add(filePath);
		// Draws white text at pixel position x, y, using the font file from the ffmpeg.font.file
		// property.
		cmd.add("-vf");
		// text is put between single quotes in the filter string; a quote in it closes the quotes
		// and is given escaped, a colon is escaped for the option parser.
		cmd.add("drawtext=fontcolor=white:fontsize=" + fontSize + ":fontfile='"
				+ FONT_FILE + "':text='" + text.replace(":", "\\:").replace("'", "\\'\\''") + "':x=" + x + ":y=" + y);
		cmd.add("-y");
		cmd.add(savePath);

		exec(cmd);
	}

	/**
	 * 将视频时间转换为以秒为单位
	 * 
	 * @param str
	 * @return
	 */
	private static int runtimeToSecond(String str) {
		int second = 0;
		String[] s = str.split(":");
		// Only an H:M:S string counts; e.g. "01:02:03.9" gives 3600+120+3 = 3723 with the fraction
		// dropped, and anything else, such as "N/A", gives 0.
		if (s.length == 3) {
			second = Integer.parseInt(s[0]) * 60 * 60
					+ Integer.parseInt(s[1]) * 60
					+ (int) Math.abs(Double.parseDouble(s[2]));
		}
		return second;
	}

	public static String exec(List<String> cmd)
			throws IOException, InterruptedException {
		String output = "";
		ProcessBuilder builder = new ProcessBuilder();
		builder.command(cmd);
		// ffmpeg writes its report to stderr, so merging it into stdout lets one reader capture
		// all of it and keeps a second pipe from filling and stalling the child.
		builder.redirectErrorStream(true);
		Process proc = builder.start();

		BufferedReader stdout = new BufferedReader(
				new InputStreamReader(proc.getInputStream()));
		String line;
		while ((line = stdout.readLine()) != null) {
			output += "\n" + line;
			System.out.println(line);
		}
		// Waits only after the reader reaches end of stream, which happens once the process closes
		// its output.
		proc.waitFor();
		stdout.close();

		// Each line was added after a newline, so the text after the last newline is the final
		// line; a final line starting with "Error" is thrown as a RuntimeException.
		String lastLine = output.substring(output.lastIndexOf("\n") + 1);
		if (lastLine.indexOf("Error") == 0) {
			throw new RuntimeException(lastLine);
		}

		return output;
	}

}
