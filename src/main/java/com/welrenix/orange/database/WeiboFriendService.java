/*
 * Stores and reads Weibo friends in the local weibofriend table, one row per friend with userId,
 * type, imageUrl and nickName columns. Each method opens the database through the DbHelper, works
 * on its db field, then closes it. The type string groups rows: insert writes it, and delete,
 * lookup and listing all filter on it. The methods need the helper that only the Context
 * constructor creates.
 */
package com.welrenix.orange.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welrenix.orange.entity.weibo.WeiboFriend;

import java.util.ArrayList;
import java.util.List;

/**
 * Orange - WeiboFriendService
 */
public class WeiboFriendService {
	
	private DbHelper dbHelper;
	
	public WeiboFriendService() {
		
	}
	
    public WeiboFriendService(Context context) {
        dbHelper = new DbHelper(context);
    }

	public static final String WEIBO_FRIEND_TABLE ="weibofriend";
	
	/**
	 * addWeiboFriend
	 * @param weiboFriend
	 * @param type
	 * @return
	 */
	public boolean addWeiboFriend(WeiboFriend weiboFriend,String type){

    	dbHelper.openDatabase();
    	long result = 0;
    	try{
    		ContentValues contentValues = new ContentValues();
			contentValues.put("userId", weiboFriend.getUserid());
			contentValues.put("type", type);
			contentValues.put("imageUrl", weiboFriend.getHeadicon());
			contentValues.put("nickName", weiboFriend.getShowname());
			// The null second argument is the nullColumnHack, which is not needed here because the
			// row always carries four values.
			result = dbHelper.db.insert(WEIBO_FRIEND_TABLE, null, contentValues);
			
    	}catch(Exception e){
    		// insert failed; result stays 0
    	}finally{
    		dbHelper.closeDatabase();
    	}
    	// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; an exception
    	// leaves result at 0. So a row id of 5 gives true, while -1 or 0 gives false.
    	return 	result > 0 ? true:false;
    } 
    	
    /**
     * deletedWeiboFriend
     * @param type
     * @return
     */
    public  boolean deletedWeiboFriend(String type)  
    {  
        dbHelper.openDatabase();
        String where = "type=?";  
        // The type is passed as a bound argument, not concatenated into the where clause. delete
        // returns the number of rows removed, so the result is true only if at least one row had
        // that type.
        int result = dbHelper.db.delete(WEIBO_FRIEND_TABLE, where, new String[]{type}); 
        dbHelper.closeDatabase();
        return result > 0 ? true:false ;  
    } 
	
    /**
     * isExistFriendById
     * @param userId
     * @param type
     * @return
     */
    public boolean isExistFriendById(String userId, String type){
        boolean isExist = false;
        dbHelper.openDatabase();
       
        Cursor cursor = null;
        try {
	       	dbHelper.openDatabase();
            // Reads every row with all columns and compares userId and type in Java, breaking at
            // the first match. If a matching row's userId is null, equals throws; the catch prints
            // the trace and the method returns false.
            cursor = dbHelper.db.query(WEIBO_FRIEND_TABLE,null, null, null, null, null, null);
			while(cursor.moveToNext()){
			    if(cursor.getString(cursor.getColumnIndex("userId")).equals(userId) &&
			       cursor.getString(cursor.getColumnIndex("type")).equals(type)){
					isExist = true;
					break;
				}
			} 
        } catch (Exception e) {
           e.printStackTrace();
        } finally{
        	if(cursor != null) {
        		cursor.close();
        	}
	    	dbHelper.closeDatabase();
       }
        return isExist;
    }
	
	/**
	 * getWeiboFriendList
	 * @param type
	 * @return
	 */
	public List<WeiboFriend> getWeiboFriendList(String type){
		
		dbHelper.openDatabase();
		Cursor cursor = null;
		List<WeiboFriend> weiboFriendList = new ArrayList<WeiboFriend>();
		try {
			
			// Selects only the rows of the given type, bound as an argument, sorted by nickName in
			// ascending order.
			String sql = "select * from "+ WEIBO_FRIEND_TABLE + " where type=? ";
			sql +=" order by nickName asc";
			cursor = dbHelper.db.rawQuery(sql, new String[]{type});

			while(cursor.moveToNext()){
				WeiboFriend weiboFriend = new WeiboFriend();
				// The _id column is read as an int into the friend's id; the other three columns
				// are read as strings.
				weiboFriend.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				weiboFriend.setUserid(cursor.getString(cursor.getColumnIndex("userId")));
				weiboFriend.setShowname(cursor.getString(cursor.getColumnIndex("nickName")));
				weiboFriend.setHeadicon(cursor.getString(cursor.getColumnIndex("imageUrl")));
				weiboFriendList.add(weiboFriend);
			}
			
			// This return runs after the finally block closes the cursor and database. On an
			// exception the list filled so far is returned instead, and with no matching rows it
			// is empty.
			return weiboFriendList;
		} catch (Exception e) {
			 e.printStackTrace();
		} finally{
			if(cursor != null) {
				cursor.close();
			}
		    dbHelper.closeDatabase();
		}
		return weiboFriendList;
	}
	

}
