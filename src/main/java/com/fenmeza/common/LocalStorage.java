/*
 * Builds paths for the app's working folders and creates each folder every time its path is asked
 * for. It also offers small file operations on them: emptying the content and unzip folders,
 * deleting, copying, reading text and splitting off an extension.
 */
package com.fenmeza.common;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Folders under external storage's Fenmeza folder, created on demand. Each path ends in a
 * separator.
 */
public class LocalStorage {

	private static String getPath(String folder) {
		// For "temp" this gives <external storage>/Fenmeza/temp, returned as an absolute path with
		// a trailing separator so callers can append a file name directly.
		File dir = new File(Environment.getExternalStorageDirectory(), "Fenmeza" + File.separator + folder);
		// The result of mkdirs is ignored, so the path is returned whether the folder already
		// existed, was made, or could not be made.
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	public static String getExceptionsPath() {
		return getPath("exceptions");
	}

	public static String getContentPath() {
		return getPath("content");
	}

	public static String getUnzipPath() {
		return getPath("unzipped");
	}

	public static String getTempPath() {
		return getPath("temp");
	}

	public static void CleanContentPath() {
		cleanFolder(new File(getContentPath()));
	}

	public static void CleanUnzipPath() {
		cleanFolder(new File(getUnzipPath()));
	}

	private static void cleanFolder(File folder) {
		// listFiles gives null when the folder is missing or unreadable, which leaves nothing to
		// do.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				// Sub-folders are emptied first because delete removes only empty folders; the
				// folder being cleaned is itself kept.
				if (file.isDirectory())
					cleanFolder(file);
				file.delete();
			}
		}
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/**
	 * Returns false instead of throwing when the copy fails, and replaces an existing destination.
	 */
	public static Boolean copyFile(String source, String destination) {
		try {
			Files.copy(new File(source).toPath(), new File(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static String readTextFile(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The extension without the dot, or "" when the name has none.
	 */
	public static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// The last dot is used, so "a.tar.gz" gives "gz" and "notes." gives "".
		return dot == -1 ? "" : fileName.substring(dot + 1);
	}
}
