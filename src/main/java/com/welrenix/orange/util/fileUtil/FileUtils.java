/*
 * Creates, checks, writes, deletes and lists files. Methods named with SD, plus isFileExist,
 * isLargeFile and deleteFile, resolve names against the external storage root in sdPath. That root
 * ends in a separator, so names are joined without one. isExist, delFile and the static methods
 * take full paths.
 */
package com.welrenix.orange.util.fileUtil;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtils {
	private int bufferSize = 1024;
	String sdPath ;
 
	public FileUtils() {
		this.sdPath = Environment.getExternalStorageDirectory() + File.separator;
	}

	public String getSDPath(){
		return sdPath;
	}

	/**
	 * createNewFile's false result for an existing file is ignored, so the File is returned either
	 * way.
	 */
	public File createSDFile(String fileName) throws IOException{
		File file = new File(sdPath + fileName);
		file.createNewFile();
		return file;
	}
	
	public File createSDDirectory(String dirName){
		File dir = new File(sdPath + dirName);
		dir.mkdirs();
		return dir;
	}

	public boolean isFileExist(String fileName){
		File file = new File(sdPath + fileName);
		return file.exists();
	}
	
	public boolean isExist(String fileName){
		File file = new File(fileName);
		return file.exists();
	}
	
	public static boolean isFilePathExist(String filePath){
		File file = new File(filePath);
		return file.exists();
	}
	
		
	/**
	 * Large means over 300 * 1024 = 307200 bytes; a missing file has length 0.
	 */
	public boolean isLargeFile(String fileName){
		Boolean result =  false;
		File file = new File(sdPath + fileName);
		if(file.length()> 300 *1024)
			result =  true;
		return result;
	}
	
	/**
	 * path and fileName are joined as is, so path needs a trailing separator. Any exception is
	 * printed and the file is still returned, possibly partly written, or null. The input stream
	 * is left open for the caller.
	 */
	public File write2SDFromStream(String path, String fileName,
			InputStream input){
		
		File file = null;
		OutputStream output = null;
		try {
			createSDDirectory(path);
			file = createSDFile(path + fileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[bufferSize];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}

			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}
	
	/**
	 * Returns false when the file is absent or the delete fails; delFile does the same for a full
	 * path.
	 */
	public boolean deleteFile(String path) {
		
		boolean result = false;
		String allPath = sdPath + path;

		File file = new File(allPath);
		if (file.exists())
			result = file.delete();		
		
		return result;
	}
	
	public boolean delFile(String allPath) {
		boolean result = false;
		File file = new File(allPath);
		if (file.exists())
			result = file.delete();		
		return result;
	}
	
	/**
	 * Returns null for a path that is not a readable directory. Only names of non-directory
	 * entries directly inside are collected.
	 */
	public static List<String> getlistFilesName(String filePath) {

		File path = new File(filePath);
		File[] files = path.listFiles();
		if (files == null) {
			return null;
		} else {
			int listFileLength = files.length;
			List<String> filelist = new ArrayList<String>(listFileLength);
			for (int i = 0; i < listFileLength; i++) {
				if (files[i].isDirectory()) {
					getlistFilesName(files[i].getAbsolutePath());
				} else {
					filelist.add(files[i].getName());
				}
			}
			return filelist;
		}
	}
	/**
	 * Keys are last-modified times, so files sharing a time keep only the name put last.
	 */
	public static Map<Long,String> getlistFilesNameAndDate(String filePath) {

		File path = new File(filePath);
		File[] files = path.listFiles();
		Map<Long,String>filelist =null;
		if (files == null) {
			return null;
		} else {
			int listFileLength = files.length;
			filelist = new HashMap<Long,String>(listFileLength);
			for (int i = 0; i < listFileLength; i++) {
				if (files[i].isDirectory()) {
					getlistFilesName(files[i].getAbsolutePath());
				} else {
					filelist.put(files[i].lastModified(), files[i].getName());
				}
			}
			return filelist;
		}
	}

}
