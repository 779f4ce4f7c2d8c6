package com.welrenix.orange.util.fileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * File helpers on absolute paths.
 */
public class FileUtil {

	public static boolean isExistFile(String path) {
		return new File(path).exists();
	}

	public static void mkdir(String dir) {
		new File(dir).mkdirs();
	}

	/**
	 * Deletes every file below dir; the folders stay.
	 */
	public static void delAllFile(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				delAllFile(file.getPath());
			} else {
				file.delete();
			}
		}
	}

	public static void delete(String path) {
		new File(path).delete();
	}

	/**
	 * Writes data over the file, making its folders first.
	 */
	public static void writeToFile(String path, byte[] data) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * The size of everything below dir, as B, KB, MB or GB.
	 */
	public static String FormetFileSize(String dir) {
		long size = getSize(new File(dir));
		DecimalFormat df = new DecimalFormat("#.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return df.format((double) size / 1024) + "KB";
		} else if (size < 1073741824) {
			return df.format((double) size / 1048576) + "MB";
		}
		return df.format((double) size / 1073741824) + "GB";
	}

	private static long getSize(File file) {
		File[] files = file.listFiles();
		if (files == null) {
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File f : files) {
			size += getSize(f);
		}
		return size;
	}
}
