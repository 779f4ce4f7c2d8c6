/*
 * Keeps the app's local SQLite store: a channel table seeded with eight default channels, plus
 * tables for read article urls, collected articles, weibo friends and per-page help flags.
 * SQLiteOpenHelper runs onCreate on a fresh database and onUpgrade when VERSION is higher than the
 * stored version, and onUpgrade drops every table and reruns onCreate. Most public methods open
 * the shared db field at the start and close it before returning, so each call is its own round
 * trip. In the channel table, sort holds display order, iswaitdownload marks channels queued for
 * offline download, and offline_download_time records the last such download; the list,
 * offline-management and download-list queries read these back.
 */
package com.welrenix.orange.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.Channel;
import com.welrenix.orange.entity.DownloadEntity;
import com.welrenix.orange.entity.OfflineManage;
import com.welrenix.orange.entity.archive.ArticleInfo;
import com.welrenix.orange.entity.archive.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper{
	/**
	 * Raising this number makes onUpgrade wipe all tables and restore the default channels, so
	 * stored collections and read history are lost.
	 */
	public static final int VERSION = 3;
	public static final String dbName = "orange";
	/**
	 * Shared handle set by openDatabase and used by every query method; it stays null until the
	 * first openDatabase call.
	 */
	public SQLiteDatabase db = null;
	public static final String COLLECTION_TBNAME ="collection";
	
	public DbHelper(Context context) {
		super(context, dbName, null, VERSION);
	}

	/**
	 * Lets a caller choose the file name, cursor factory and schema version instead of the fixed
	 * dbName and VERSION.
	 */
	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	
	public void openDatabase() {
		// getWritableDatabase reopens the database if a previous closeDatabase closed it, so
		// calling this at the start of each method is enough.
		this.db = this.getWritableDatabase();
	}
	
	public void closeDatabase() {
		if (this.db != null) {
			this.db.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is a text primary key, so a second insert with the same channel id fails rather than
		// adding a duplicate.
		String sql = "create table channel(id text primary key ,sort integer,url text,title text,content text,imageUrl text,count text,isLeaf text,mediaicon text,offline_download_time text, "+
					 "iswaitdownload integer)";
		db.execSQL(sql);
		
		//初始化默认频道
		ContentValues values = new ContentValues();
		values.put("id", "374");
		// The channel url is built from Globals.url and Globals.sid as they are at creation time
		// and stored as fixed text, so later changes to those globals do not reach seeded rows.
		values.put("url", Globals.url + "archivelist/channelid/374/sid/" + Globals.sid);
		values.put("title", "一旅风情");
		values.put("content", "");
		values.put("imageUrl", "http://img1.media-host.example/upload/common/upload/20120511/4fac6d0d8549e5.21707123.t50x50.png");
		values.put("count", "0");
		values.put("isLeaf", "0");
		// Default channels take sort values 0 through 7 in insertion order, which getList and
		// getDownloadList then use for ordering.
		values.put("sort", 0);
		values.put("iswaitdownload",0);
		values.put("mediaicon","http://img1.media-host.example/upload/common/upload/20120511/4fac6d0d8549e5.21707123.t50x50.png");
		db.insert("channel", null, values);
		ContentValues value2 = new ContentValues();
		value2.put("id", "340");
		value2.put("url", Globals.url + "archivelist/channelid/340/sid/" + Globals.sid);
		value2.put("title", "A+餐厅");
		value2.put("content", "");
		value2.put("imageUrl", "http://img1.media-host.example/upload/common/upload/20120326/4f70467a67b847.95903642.png!t60x60.png");
		value2.put("count", "0");
		value2.put("isLeaf", "0");
		value2.put("sort", 1);
		value2.put("iswaitdownload",0);
		value2.put("mediaicon", "http://img1.media-host.example/upload/common/upload/20120326/4f70467a67b847.95903642.png!t60x60.png");
		db.insert("channel", null, value2);
		ContentValues value3 = new ContentValues();
		value3.put("id", "434");
		value3.put("url", Globals.url + "archivelist/channelid/434/sid/" + Globals.sid);
		value3.put("title", "美丽密探");
		value3.put("content", "");
		value3.put("imageUrl", "http://img1.media-host.example/upload/common/upload/20120424/4f964b223c54f6.46294478.t50x50.png");
		value3.put("count", "0");
		value3.put("isLeaf", "0");
		value3.put("sort", 2);
		value3.put("iswaitdownload",0);
		value3.put("mediaicon", "http://img1.media-host.example/upload/common/upload/20120424/4f964b223c54f6.46294478.t50x50.png");
		db.insert("channel", null, value3);
		ContentValues value4 = new ContentValues();
		value4.put("id", "721");
		value4.put("url", Globals.url + "archivelist/channelid/721/sid/" + Globals.sid);
		value4.put("title", "9又３／４站台");
		value4.put("content", "");
		value4.put("imageUrl", "http://img1.media-host.example/upload/common/upload/20120605/4fcdc709655e45.39921359.t50x50.png");
		value4.put("count", "0");
		value4.put("isLeaf", "1");
		value4.put("sort", 3);
		value4.put("iswaitdownload",0);
		value4.put("mediaicon", "http://img1.media-host.example/upload/common/upload/20120605/4fcdc709655e45.39921359.t50x50.png");
		db.insert("channel", null, value4);
		ContentValues value5 = new ContentValues();
		value5.put("id", "590");
		value5.put("url", Globals.url + "archivelist/channelid/590/sid/" + Globals.sid);
		value5.put("title", "家有萌宠");
		value5.put("content", "");
		value5.put("imageUrl", "http://img1.media-host.example/upload/common/upload/20120523/4fbcc121766b54.18996059.png!t90x90.png");
		value5.put("count", "0");
		value5.put("isLeaf", "1");
		value5.put("sort", 4);
		value5.put("iswaitdownload",0);
		value5.put("mediaicon", "http://img1.media-host.example/upload/common/upload/20120523/4fbcc121766b54.18996059.png!t90x90.png");
		db.insert("channel", null, value5);
		ContentValues value6 = new ContentValues();
		value6.put("id", "845");
		value6.put("url", Globals.url + "archivelist/channelid/845/sid/" + Globals.sid);
		value6.put("title", "体坛焦点新闻");
		value6.put("content", "");
		value6.put("imageUrl", "http://img1.media-host.example/upload/common/upload/20120720/5008f985a338c6.81144660.jpg!t60x60.jpg");
		value6.put("count", "0");
		value6.put("isLeaf", "0");
		value6.put("sort", 5);
		value6.put("iswaitdownload",0);
		value6.put("mediaicon", "http://img1.media-host.example/upload/common/upload/20120720/5008f985a338c6.81144660.jpg!t60x60.jpg");
		db.insert("channel", null, value6);
		ContentValues value7 = new ContentValues();
		value7.put("id", "871");
		value7.put("url", Globals.url + "archivelist/channelid/871/sid/" + Globals.sid);
		value7.put("title", "跑车");
		value7.put("content", "");
		value7.put("imageUrl", "http://img1.media-host.example/upload/common/upload/20120628/4fec3459de3f77.10114538.jpg!t60x60.jpg");
		value7.put("count", "0");
		value7.put("isLeaf", "0");
		value7.put("sort", 6);
		value7.put("iswaitdownload",0);
		value7.put("mediaicon", "http://img1.media-host.example/upload/common/upload/20120628/4fec3459de3f77.10114538.jpg!t60x60.jpg");
		db.insert("channel", null, value7);
		ContentValues value8 = new ContentValues();
		value8.put("id", "702");
		value8.put("url", Globals.url + "archivelist/channelid/702/sid/" + Globals.sid);
		value8.put("title", "明星闹心事");
		value8.put("content", "");
		value8.put("imageUrl", "http://img1.media-host.example/upload/common/upload/20120601/4fc87cb78d5807.69238890.png!t60x60.png");
		value8.put("count", "0");
		value8.put("isLeaf", "0");
		value8.put("sort", 7);
		value8.put("iswaitdownload",0);
		value8.put("mediaicon", "http://img1.media-host.example/upload/common/upload/20120601/4fc87cb78d5807.69238890.png!t60x60.png");
		db.insert("channel", null, value8);

		// The remaining tables are created on the same db passed in by the helper, so all of them
		// exist before onCreate returns.
		createReadTable(db);
		createCollectionTable(db);
		createWeiboFriendTable(db);
		createHelpTable(db);
		closeDatabase();
	}

	private void createCollectionTable(SQLiteDatabase db) {
		// articleId is the primary key, so collecting the same article twice makes the second
		// insert fail.
		String sql = "create table "+COLLECTION_TBNAME+"(articleId text primary key,title text,imageUrl text,articleUrl text,description text,date text)";
		db.execSQL(sql);
	}
	
	private void createWeiboFriendTable(SQLiteDatabase db){
		// _id autoincrements, so nothing stops the same userId from being stored more than once.
		String sql = "create table weibofriend(_id INTEGER PRIMARY KEY AUTOINCREMENT,userId text,type text,imageUrl text, nickName text)";
		db.execSQL(sql);
	}

	/**
	 * 创建首次使用某类型功能的帮助教程管理表
	 * @param db
	 */
	private void createHelpTable(SQLiteDatabase db){
		// One row per page name, holding an isShow flag as text.
		String sql = "create table help (pageName text primary key, isShow text)";
		db.execSQL(sql);
	}
	/**
	 * 收藏文章
	 * @param item
	 * @return
	 */
	public boolean addCollection(Item item){
		openDatabase();
		ContentValues value = new ContentValues();
		value.put("articleId", item.getId());
		value.put("title", item.getTitle());
		value.put("imageUrl", item.getLitpic());
		value.put("articleUrl", item.getUrl());
		value.put("description", item.getDescription());
		value.put("date", item.getPubdate());
		// SQLiteDatabase.insert returns -1 on failure, for example a duplicate articleId, so the
		// method returns false in that case and true for any new row id.
		long ret = db.insert(COLLECTION_TBNAME, null, value);
		closeDatabase();
		return ret > 0 ? true : false;
	}
	
	public boolean addCollection(ArticleInfo articleInfo){
		openDatabase();
		ContentValues value = new ContentValues();
		value.put("articleId", articleInfo.getId());
		value.put("title", articleInfo.getTitle());
		// Only the first image's url is stored; with no images the imageUrl column stays null, and
		// this overload never writes a description.
		if(articleInfo.getImageInfoList()!=null && !articleInfo.getImageInfoList().isEmpty())
			value.put("imageUrl", articleInfo.getImageInfoList().get(0).url);
		value.put("articleUrl", articleInfo.getUrl());
		value.put("date", articleInfo.getPubdate());
		long ret = db.insert(COLLECTION_TBNAME, null, value);
		closeDatabase();
		return ret > 0 ? true : false;
	}

	/**
	 * 删除收藏，id为null时删除全部
	 * @param id
	 */
	public boolean deletedCollection(String id){
		openDatabase();
		int ret=0;
		if(id==null){
			// An empty where clause applies no filter, so this branch removes every collected
			// article.
			ret = db.delete(COLLECTION_TBNAME, "", null);
		}else{
			ret = db.delete(COLLECTION_TBNAME, "articleId=?", new String[]{id});
		}
		closeDatabase();
		return ret > 0 ? true : false;
	}

	/**是否有收藏的内容
	 * @return
	 */
	public boolean hasCollectData(){
		openDatabase();
		Cursor cursor = db.query(COLLECTION_TBNAME, null, null, null, null, null, null);
		// Reports true as soon as the first row can be read, meaning at least one article is
		// collected.
		return cursor ==null ? false : cursor.moveToNext(); 
	}
	
	
	public ArrayList<Item> getCollectionList(){
		openDatabase();
		Cursor cursor=null;
		ArrayList<Item> collectList=null;
		try {
			cursor = db.query(COLLECTION_TBNAME, null, null, null, null, null, null);
			// A null cursor returns null rather than an empty list, so callers must handle both.
			if (cursor == null) {
				return null;
			}
			
			collectList = new ArrayList<Item>();
			while (cursor.moveToNext()) {
				Item item = new Item();
				item.setId(cursor.getString(cursor.getColumnIndex("articleId")));
				item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				item.setLitpic(cursor.getString(cursor.getColumnIndex("imageUrl")));
				item.setUrl(cursor.getString(cursor.getColumnIndex("articleUrl")));
				item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				item.setPubdate(cursor.getString(cursor.getColumnIndex("date")));
				// Each row goes to the front of the list, so the result is the reverse of cursor
				// order; for rows A, B, C the list is C, B, A.
				collectList.add(0, item);
			}
		} catch (Exception e) {
		}finally{
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
			closeDatabase();
		}
		return collectList;
	}
	
	/**
	 * 某文章是否已经收藏
	 * @param id
	 * @return
	 */
	public boolean hasCollected(String id){
		openDatabase();
		// Scans the whole collection table and compares articleId in Java instead of filtering in
		// the query, stopping at the first match.
		Cursor cursor = db.query(COLLECTION_TBNAME, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			if (cursor.getString(cursor.getColumnIndex("articleId")).equals(id)) {
				cursor.close();
				closeDatabase();
				return true;
			}
		}
		cursor.close();
		closeDatabase();
		return false;
	}
	

	private void createReadTable(SQLiteDatabase db) {
		String sql = "create table read(id integer primary key autoincrement,url text)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped before onCreate runs, because onCreate uses plain create
		// statements that would fail on existing tables.
		String sql = "drop table if exists channel";
		db.execSQL(sql);
		String favorSql = "drop table if exists read";
		db.execSQL(favorSql);
		String collectionSql = "drop table if exists "+COLLECTION_TBNAME;
		db.execSQL(collectionSql);
		String weiboSql = "drop table if exists weibofriend";
		db.execSQL(weiboSql);
		String helpSql = "drop table if exists help";
		db.execSQL(helpSql);
		onCreate(db);
	}

	public void insert(Channel channel) {
		openDatabase();
		int sort = 0;
		// Reads rows by descending sort so the first row carries the largest sort; the new channel
		// gets that value plus one. With the eight defaults (0 to 7) a new channel gets 8; on an
		// empty table sort stays 0 and the new channel gets 1.
		Cursor cursor = db.query("channel", null, null, null, null, null, "sort desc");
		if (cursor.moveToNext()) {
			sort = cursor.getInt(cursor.getColumnIndex("sort"));
		}
		cursor.close();
	
		ContentValues values = new ContentValues();
		values.put("id", channel.id);
		values.put("url", channel.url);
		values.put("title", channel.title);
		values.put("content", channel.content);
		values.put("imageUrl", channel.imageUrl);
		values.put("count", channel.count);
		values.put("isLeaf", channel.isLeaf);
		values.put("sort", sort+1);
		values.put("iswaitdownload", 0); // 默认不加入离线下载列表
		values.put("mediaicon", channel.mediaicon);
		db.insert("channel", null, values);
		closeDatabase();
	}

	/**
	 * 更新频道信息
	 * @param c
	 */
	public void update(Channel c) {
		openDatabase();
		// openDatabase has already run, so this second open only matters if the handle is reported
		// closed right after it.
		if (!db.isOpen()) {
			openDatabase();
		}
		try {
			if(c != null){
				ContentValues values = new ContentValues();
				values.put("id", c.id);
				values.put("url", c.url);
				values.put("title", c.title);
				values.put("content", c.content);
				values.put("imageUrl", c.imageUrl);
				values.put("count", c.count);
				values.put("isLeaf", c.isLeaf);
				// iswaitdownload and offline_download_time are not written, so an update keeps the
				// channel's offline flag and last download time.
				values.put("sort", c.sort);
				values.put("mediaicon", c.mediaicon);
				// Matches the row by id; if no channel has this id, nothing changes.
				db.update("channel", values, "id==?", new String[]{String.valueOf(c.id)});
			}
		} catch (Exception e) {
		}finally{
			closeDatabase();
		}
	}
	/**
	 * 更新离线下载时间
	 * @param id channelId
	 * @param timeStr Str
	 */
	public void update_download_time(String id,String timeStr,boolean updateAll){
		openDatabase();
		ContentValues values = new ContentValues();
		values.put("offline_download_time", timeStr);
		if(updateAll){
			//全部更新
			db.update("channel", values, ""+id, null);
		}else{
			//根据频道id更新 
			db.update("channel", values, "id==?", new String[]{String.valueOf(id)});
		}
		closeDatabase();
	}
	
	/**
	 * 获取离线管理列表
	 * @return
	 */
	public List<OfflineManage> getOfflineManageList(){
		openDatabase();
		Cursor cursor=null;
		ArrayList<OfflineManage> offlineList=null;
		try {
			// Rows whose id is '1' or '2' are left out of the offline management list.
			cursor = db.query("channel", null, "id not in ('1', '2')", null, null, null, null);
			if (cursor == null) {
				return null;
			}
			
			offlineList = new ArrayList<OfflineManage>();
			while (cursor.moveToNext()) {
				OfflineManage item = new OfflineManage();
				item.id = cursor.getString(cursor.getColumnIndex("id"));
				item.title = cursor.getString(cursor.getColumnIndex("title"));
				item.isWaitDownLoad = cursor.getInt(cursor.getColumnIndex("iswaitdownload"));
				offlineList.add(item);
			}
		} catch (Exception e) {
		}finally{
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
			closeDatabase();
		}
		return offlineList;
	}
	
	/**
	 * 保存离线管理列表中状态有变化的频道
	 * @param offlineList
	 */
	public void updatOfflineManageList(List<OfflineManage> offlineList){
		if (offlineList != null) {
			openDatabase();
			int i=0;
			try {
				while (i<offlineList.size()) {
					OfflineManage offline = offlineList.get(i);
					// Only entries flagged isChangeStatus are written back, and they only change
					// iswaitdownload; a null list opens nothing at all.
					if (offline!=null && offline.isChangeStatus) {
						ContentValues values = new ContentValues();
						values.put("iswaitdownload",offline.isWaitDownLoad);
						db.update("channel", values, "id==?", new String[]{String.valueOf(offline.id)});
					}
					i++;
				}
			} catch (Exception e) {
			}finally{
				closeDatabase();
			}
		}
	}

	public ArrayList<HashMap<String, Object>> getList() {
		openDatabase();
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// Ordered by sort ascending so the list follows display order.
		Cursor cursor = db.query("channel", null, null, null, null, null, "sort asc");
		try {
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", cursor.getString(cursor.getColumnIndex("id")));
				map.put("url", cursor.getString(cursor.getColumnIndex("url")));
				map.put("title", cursor.getString(cursor.getColumnIndex("title")));
				map.put("content", cursor.getString(cursor.getColumnIndex("content")));
				map.put("imageUrl", cursor.getString(cursor.getColumnIndex("imageUrl")));
				map.put("count", cursor.getString(cursor.getColumnIndex("count")));
				map.put("isLeaf", cursor.getString(cursor.getColumnIndex("isLeaf")));
				map.put("offline_download_time", cursor.getString(cursor.getColumnIndex("offline_download_time")));
				// sort and iswaitdownload are stored in the map as Integer values, and every other
				// key holds a String.
				map.put("sort", cursor.getInt(cursor.getColumnIndex("sort")));
				map.put("iswaitdownload", cursor.getInt(cursor.getColumnIndex("iswaitdownload")));
				map.put("mediaicon", cursor.getString(cursor.getColumnIndex("mediaicon")));
				list.add(map);
			}
		} catch (Exception e) {
		}
		cursor.close();
		closeDatabase();
		return list;
	}
	
	/**
	 * 获取离线下载列表 isWaitDownload==true
	 * @return
	 */
	public List<DownloadEntity> getDownloadList(){
		openDatabase();
		List<DownloadEntity> downloadList = new ArrayList<DownloadEntity>();
		// Only channels with iswaitdownload set to 1 are returned, in display order.
		Cursor cursor = db.query("channel", null, "iswaitdownload = 1", null, null, null, "sort asc");
		try {
			if(cursor!=null)
			while (cursor.moveToNext()) {
				DownloadEntity item = new DownloadEntity();
				item.id = cursor.getString(cursor.getColumnIndex("id"));
				item.title = cursor.getString(cursor.getColumnIndex("title"));
				item.url = cursor.getString(cursor.getColumnIndex("url"));
				String count = cursor.getString(cursor.getColumnIndex("count"));
				// An empty stored count is normalised to "0" so callers always see a number
				// string.
				if(count.equals("")){
					count = "0";
				}
				item.count = count;
				item.isLeaf = cursor.getString(cursor.getColumnIndex("isLeaf"));
				item.offline_download_time = cursor.getString(cursor.getColumnIndex("offline_download_time"));
				item.iswaitdownload = cursor.getInt(cursor.getColumnIndex("iswaitdownload"));
				// Set to true for every entry because the query already limited the rows to
				// waiting channels.
				item.isWaitDownload = true;
				downloadList.add(item);
			}
		} catch (Exception e) {
		}finally{
			cursor.close();
			closeDatabase();
		}
		return downloadList;
	}

	/**
	 * Swaps the display order of two channels: the source row receives dstChannel.sort and the
	 * destination row receives srcChannel.sort. If src has sort 2 and dst has sort 5, src becomes
	 * 5 and dst becomes 2. This relies on both Channel objects carrying their current sort values.
	 */
	public void exchange(Channel srcChannel, Channel dstChannel) {
		openDatabase();
		String s = srcChannel.id.toString();
		String d = dstChannel.id.toString();
		
		ContentValues values_s = new ContentValues();
		values_s.put("sort", srcChannel.sort);
		
		ContentValues values_d = new ContentValues();
		values_d.put("sort", dstChannel.sort);
		
		db.update("channel", values_d, "id==?", new String[]{s});
		db.update("channel", values_s, "id==?", new String[]{d});
		
		closeDatabase();
	}
	
	public boolean isExists(String id) {
		openDatabase();
		Cursor cursor = db.query("channel", null, "id==?", new String[]{String.valueOf(id)}, null, null, null);
		int count = 0;
		try {
			// Any row count above zero means the channel id is present.
			count = cursor.getCount();
		} catch (Exception e) {
		}finally{
			cursor.close();
			closeDatabase();
		}
		return count > 0 ? true : false;
	}

	public int getCount() {
		openDatabase();
		// Only the id column is fetched, since the method needs just the row count.
		Cursor cursor = db.query("channel", new String[]{"id"}, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		closeDatabase();
		return count;
	}

	public void delete(String id) {
		openDatabase();
		// Both branches run the same delete by id; the else branch reopens the database first if
		// the handle is closed.
		if (db.isOpen()) {
			db.delete("channel", "id==?", new String[]{String.valueOf(id)});
		} else {
			openDatabase();
			db.delete("channel", "id==?", new String[]{String.valueOf(id)});
		}
		closeDatabase();
	}
	
	public void insertToRead(String url){
		openDatabase();
		Cursor cursor = db.query("read", null, null, null, null, null, null);
		int count = cursor.getCount();
		// Once the read table has more than 10000 rows, it is dropped and recreated empty before
		// the new url is inserted. This caps it at 10001 rows: the 10002nd call clears it and
		// leaves one row.
		if(count>10000){
			db.execSQL("drop table if exists read");
			createReadTable(db);
		}
		ContentValues values = new ContentValues();
		values.put("url", url);
		db.insert("read", null, values);
		cursor.close();
		closeDatabase();
	}
	
	public boolean isRead(String url){
		openDatabase();
		Cursor cursor = db.query("read", null, null, null, null, null, null);
		// Scans every stored url and compares each in Java, returning true on the first exact
		// match.
		while(cursor.moveToNext()){
			if (cursor.getString(cursor.getColumnIndex("url")).equals(url)) {
				cursor.close();
				closeDatabase();
				return true;
			}
		}
		cursor.close();
		closeDatabase();
		return false;
	}
}
