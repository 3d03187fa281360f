/*
 * Static helpers for local files: deriving an id from a path or URL, creating a file's parent
 * folders, copying, renaming, and downloading a URL to a file on an AsyncTask. copyFile, moveFile
 * and the download call checkDir on the target before writing to it. Errors are printed and
 * swallowed, so callers of these methods learn of nothing except through the download listener,
 * which is called when the background work ends whether or not it succeeded.
 */
package com.sohu.health.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtil {
	/**
	 * 由本地文件路径或音频URL生成id值，
	 * 若为本地文件路径，则id为去除扩展名的文件名；
	 * 若为音频URL，则id为最后一个"/"与最后一个"."之间的部分。
	 */
	public static String getIdFormPathOrUrl(String audioPathOrUrl) {
		String id = "";
		try{
			id = audioPathOrUrl.substring(audioPathOrUrl.lastIndexOf(File.separator) + 1, audioPathOrUrl.lastIndexOf('.'));
		}catch(Exception e){
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * 检查存放文件的目录是否存在，若不存在则新建
	 */
	public static void checkDir(String filePath) {
		// Everything up to and including the last separator is the folder, e.g.
		// "/sdcard/app/a.mp3" gives "/sdcard/app/"; a bare name such as "a.mp3" has pos -1 and
		// creates nothing.
		int pos = filePath.lastIndexOf(File.separator);
		if (pos >= 0) {
			String dirPath = filePath.substring(0, pos + 1);
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
				DebugLog.i("mkdirs: " + dirPath);
			}
		}
	}

	/**
	 * 复制文件
	 *
	 * @param fromPath 现有文件路径
	 * @param toPath   目标文件路径（文件路径包括文件名和扩展名）
	 */
	public static void copyFile(String fromPath, String toPath) {
		// An empty source or target path makes this a no-op.
		if (StringUtils.isEmpty(fromPath) || StringUtils.isEmpty(toPath)) {
			return;
		}

		checkDir(toPath);

		InputStream from = null;
		OutputStream to = null;
		try {
			int byteread; //读取的字节数
			from = new FileInputStream(fromPath);
			// Opening the target truncates any existing file at toPath.
			to = new FileOutputStream(toPath);

			byte[] temp = new byte[1024];
			// Copies in 1024-byte chunks until read signals end of stream with -1.
			while ((byteread = from.read(temp)) > 0) {
				to.write(temp, 0, byteread);
			}
			DebugLog.i("copy " + fromPath + " to " + toPath);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (from != null) {
					from.close();
				}
				if (to != null) {
					to.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 文件更名
	 */
	public static void moveFile(String oldPath, String newPath) {
		if(StringUtils.isEmpty(oldPath) || StringUtils.isEmpty(newPath)) {
			return;
		}

		FileUtil.checkDir(newPath);

		File oldFile = new File(oldPath);
		// A missing source file is skipped without logging.
		if (oldFile.exists()) {
			oldFile.renameTo(new File(newPath));
			DebugLog.i("move " + oldPath + " to " + newPath);
		}
	}

	/**
	 * 从URL下载文件
	 */
	public static void downloadFileFromUrl(String url, String saveFilePath) {
		downloadFileFromUrl(url, saveFilePath, null);
	}

	public static void downloadFileFromUrl(String url, String saveFilePath, final OnDownloadCompletionListener downloadCompletionListener) {
		final File file = new File(saveFilePath);
		// An existing file counts as already downloaded: nothing is fetched and the listener is
		// not called.
		if (file.exists()) {
			return;
		}
		FileUtil.checkDir(saveFilePath);
		// doInBackground runs on a worker thread with the url passed to execute as params[0];
		// onPostExecute then runs on the main thread.
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				String url = params[0];
				DebugLog.i("download audio: " + url);
				InputStream inputStream = null;
				OutputStream outputStream = null;
				try {
					URL audioUrl = new URL(url);
					HttpURLConnection urlConnection = (HttpURLConnection) audioUrl.openConnection();
					inputStream = urlConnection.getInputStream();
					// The target file is created only after the connection's input stream opened,
					// so a failed connect writes nothing to disk.
					file.createNewFile();
					outputStream = new FileOutputStream(file);
					int len;
					byte[] bytes = new byte[2048];
					while (-1 != (len = inputStream.read(bytes))) {
						outputStream.write(bytes, 0, len);
					}
					outputStream.flush();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A download cut off partway leaves no file, so a later call fetches it again.
					file.delete();
				} finally {
					// Each stream is closed in its own try so a failure closing the input still
					// lets the output close.
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (outputStream != null) {
							outputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				DebugLog.i("download complete");
				if (downloadCompletionListener != null) {
					downloadCompletionListener.onComplete();
				}
			}
		}.execute(url);
	}

	/**
	 * Called on the main thread after a started download finishes, including when it failed.
	 */
	public interface OnDownloadCompletionListener {
		public void onComplete();
	}
}
