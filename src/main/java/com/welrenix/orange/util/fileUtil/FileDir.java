/*
 * Creates the app's storage directories from the Globals path constants and empties four cache
 * directories, leaving the other directories alone. clearCacheOverSaveTime runs that clearing on a
 * schedule kept in SettingPreference: it stores a start time, and clears once the chosen period
 * has passed since then.
 */
package com.welrenix.orange.util.fileUtil;

import android.content.Context;

import com.welrenix.orange.data.Globals;
import com.welrenix.orange.util.SettingPreference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FileDir {
	public static void create() {
		FileUtil.mkdir(Globals.FILE_PATH_HOME);
		FileUtil.mkdir(Globals.FILE_PATH_CACHE);
		FileUtil.mkdir(Globals.FILE_PATH_CACHE_XML);
		FileUtil.mkdir(Globals.FILE_PATH_CACHE_JPG);
		FileUtil.mkdir(Globals.FILE_PATH_CACHE_WEIBO);
		FileUtil.mkdir(Globals.FILE_PATH_COVER);
		FileUtil.mkdir(Globals.FILE_PATH_CACHE_FAVORITE);
		FileUtil.mkdir(Globals.FILE_PATH_CLIENTCOVER_IMAGES);
	}

	public static void clearCache() {
		FileUtil.delAllFile(Globals.FILE_PATH_CACHE_XML);
		FileUtil.delAllFile(Globals.FILE_PATH_CACHE_JPG);
		FileUtil.delAllFile(Globals.FILE_PATH_CACHE_WEIBO);
		FileUtil.delAllFile(Globals.FILE_PATH_CACHE_FAVORITE);
	}
	
	public static void clearCacheOverSaveTime(Context context){
		try {
			SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			int savecache = SettingPreference.getAutoClearCachePeriodicityPreference(context);
			String savecachetime = SettingPreference.getSaveCacheTimePreference(context);
			
			// The first call, and the first after a clear, only records the current time.
			if(savecachetime.equals("")){
				SettingPreference.setStringPreference(context, SettingPreference.SAVECACHETIME, formatter.format(new Date()));
			}else {
				Calendar ca = Calendar.getInstance();
				ca.setTime(formatter.parse(savecachetime));
				Date aftertime = null;
				// 0 means 3 days, 1 means 7 days and 2 one calendar month. Any other value leaves
				// aftertime null, so nothing is cleared.
				if(savecache == 0){
					ca.add(Calendar.DATE, 3);
					aftertime = ca.getTime();
				}else if(savecache == 1){
					ca.add(Calendar.DATE, 7);
					aftertime = ca.getTime();
				}else if(savecache == 2){
					ca.add(Calendar.MONTH, 1);
					aftertime = ca.getTime();
				}
				
				// Compares whole seconds. The stored time is emptied before clearing, so the next
				// call starts a new period.
				if(aftertime!=null && (aftertime.getTime()/1000 - new Date().getTime()/1000 <= 0)){
					SettingPreference.setStringPreference(context, SettingPreference.SAVECACHETIME, "");
					clearCache();
				}
			}
		} catch (ParseException e) {
			// An unparsable stored time is printed and nothing else happens.
			e.printStackTrace();
		}
	}
}
