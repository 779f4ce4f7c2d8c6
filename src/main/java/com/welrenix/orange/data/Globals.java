/*
 * Holds process-wide static state: cache and download paths under external storage, server
 * endpoint urls, numeric type and request codes, and mutable session data, flags and screen
 * metrics. Paths and most urls are computed once at class initialization from fields declared
 * above them, so their declaration order matters. Non-final fields are written and read directly
 * by other classes, including DataCenter's worker thread, with nothing coordinating that access.
 */
package com.welrenix.orange.data;

import android.os.Environment;

import com.welrenix.orange.entity.DownloadEntity;
import com.welrenix.orange.entity.Shop;
import com.welrenix.orange.entity.ShopChannel;
import com.welrenix.orange.entity.archive.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;

public class Globals {

	/**
	 * Read once at class load; every path below ends with a separator so that a file name, such as
	 * DataCenter's MD5 of a url, can be appended directly.
	 */
	public static final String FILE_PATH = Environment.getExternalStorageDirectory()
			+ File.separator;
	public static final String FILE_PATH_HOME = FILE_PATH + "add/";
	public static final String APK_PATH = FILE_PATH_HOME + "Add.apk";
	public static final String FILE_PATH_COVER = FILE_PATH_HOME + "cover/";
	public static final String FILE_PATH_CACHE = FILE_PATH_HOME + "cache/";
	public static final String FILE_PATH_CACHE_XML = FILE_PATH_CACHE + "xml/";
	/**
	 * FILE_PATH_CACHE_JPG and IMAGEPATH below are built from the same parts and hold the same
	 * path.
	 */
	public static final String FILE_PATH_CACHE_JPG = FILE_PATH_CACHE + "images/";
	public static final String FILE_PATH_CACHE_WEIBO = FILE_PATH_CACHE + "weibo/";
	public static String Data_FILE_PATH = "";
	public static final String FILE_PATH_CLIENTCOVER_IMAGES = FILE_PATH_COVER + "images/";
	public static final String FILE_PATH_CACHE_FAVORITE = FILE_PATH_CACHE + "favorite/";
	public static final String IMAGEPATH = FILE_PATH_CACHE + "images/";
	public static final String SAVE_IMAGE_PATH = FILE_PATH_HOME + "images/";
	/**
	 * 1 × 60 × 60 × 1000 = 3,600,000 ms, one hour; DataCenter refetches from the network once a
	 * cache file is older than this.
	 */
	public static final long timeMillis = 1 * 60 * 60 * 1000;
	/**
	 * dbImageUrl and url are not final, but the k_url_ constants below are final and built from
	 * them at class initialization, so later changes to url do not reach them.
	 */
	public static String dbImageUrl = "http://androidphone.backend.example/";
	public static String url = dbImageUrl + "api/";
	public static final String k_url_cover = url + "clientcover";
	public static final String k_url_updateMedia = url + "channelcover";
	public static final String k_url_addMediaList = url + "store";
	public static final String k_url_getChannelList = url + "channellist/parentid";
	public static final String k_url_getContent = url + "archivelist";
	public static final String k_url_archive = url + "archive/id/";
	public static final String k_url_search = url + "search?keyword=";
	public static final String k_url_getBookMark = url + "favorite";
	public static final String k_url_bookmark = url + "favupload";
	public static final String k_url_removeBookMark = url + "favdelete";

	public static final String k_url_weiboUserinfo = url + "weibouserinfo";
	public static final String k_url_weiboStatus = url + "weibostatus";
	public static final String k_url_weiboBobind = url + "weibobind";
	public static final String k_url_weiboList = url + "archivelist";
	public static final String K_URL_WEIBOFOLLOW = url + "weibofollows";
	public static final String K_URL_WEIBOFOLLOWADD = url + "weibofollow";
	public static final String k_url_weiboDetail = url + "weibodetail";
	public static final String k_url_weiboCommentList = url + "weibocommentlist";
	public static final String k_url_weiboCounts = url + "weibodetailcounts";
	public static final String k_url_weiboPost = url + "weibopost";
	public static final String k_url_weiboPostRw = url + "weibopostrw";
	public static final String k_url_weiboPostComment = url + "weibopostcomment";
	public static final String k_url_faceback = url + "feedback";
	public static String sid = "";
	public static String k_key_BindQQ = "bindQQSucess";
	public static final String pdname = "androidphone";

	/**
	 * Appends the pdname value as a query parameter to the rebuild endpoint.
	 */
	public static final String GET_COOKIE_URL = url + "rebuild?pdname=" + pdname;
	/**
	 * Request parameters shared as strings; all default to empty except aid, which starts null.
	 */
	public static String parentid = "";
	public static String group = "";
	public static String channelied = "";
	public static String channelid = "";
	public static String issueid = "";
	public static String start = "";
	public static String number = "";
	public static String id = "";
	public static String typename = "";
	public static String aid;
	public static String pdsn = "";
	public static String k_key_BindSina = "bindSinaSucess";
	public static String k_weibo_type = "";
	// 版本更新
	public static String client_version = "";
	public static String server_version = "";
	public static String download_url = "";
	// 杂志封面信息
	public static String k_key_coverJpg = "cover.jpg";
	public static String k_key_coverXml = "cover.xml";

	/**
	 * deleteFirstCoverFile removes the oldest-keyed cover image once the directory holds this many
	 * entries.
	 */
	public static final int MAX_COVER_SIZE = 3;
	/**
	 * Cache categories that DataCenter uses to pick a storage directory and a fetch policy.
	 */
	public static final int TYPE_COVER = 0;
	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_WEIBO = 2;
	public static final int TYPE_ARTICLE = 5;
	/**
	 * Request codes share one int space with the TYPE_ codes; for example,
	 * HTTP_GET_CHANNEL_CONTENT and TYPE_ARTICLE are both 5, and HTTP_GET_WEIBO_COMMENT_LIST (15)
	 * is also accepted as a cache type by DataCenter.
	 */
	public static final int HTTP_GET_CLIENT_COVER = 1;
	public static final int HTTP_GET_CHANNLE_COVER = 2;
	public static final int HTTP_GET_GROUP = 3;
	public static final int HTTP_GET_CHANNEL_LIST = 4;
	public static final int HTTP_GET_CHANNEL_CONTENT = 5;
	public static final int HTTP_GET_ARCHIVE = 6;
	public static final int HTTP_GET_WEIBO_LIST = 7;
	public static final int HTTP_GET_WEIBO_DETAIL = 8;
	public static final int HTTP_GET_SEARCH = 9;
	public static final int HTTP_GET_fAVORITE = 10;
	public static final int HTTP_POST_ARTIC_LIKE = 11;
	public static final int HTTP_GET_CLIENT_COVER_IMG = 12;
	public static final int HTTP_GET_IMG = 13;
	public static final int HTTP_GET_TRANSLATE = 14;
	public static final int HTTP_GET_WEIBO_COMMENT_LIST = 15;

	/**
	 * Account fields stay null until assigned.
	 */
	public static String username;
	public static String password;
	public static String anonymous;
	public static String nickname;
	public static String email;
	/**
	 * Null until a cookie store is assigned.
	 */
	public static CookieStore cookieStore = null;
	public static ArrayList<Shop> shopGroupList = null;
	public static ArrayList<ArrayList<ShopChannel>> shopChildList = null;
	public static ArrayList<Shop> shops = null;
	public static List<DownloadEntity> downloadEntityList;

	public static boolean isWeiboBind = false;
	public static boolean isCMWap = false;
	/**
	 * When set, DataCenter fetches every type network-first.
	 */
	public static boolean isRefresh = false;
	public static int mediaListPosition = 0;
	public static boolean editList;
	public static boolean mediaList;
	public static boolean weibo;
	public static boolean cancelCollect;
	public static boolean isEnd;
	public static boolean isDeleteMode = false;
	public static boolean isMainFlip = false;
	public static boolean isCoverFlip = false;
	public static boolean isFirstOffLineDownload = false;
	public static boolean isMianDownload = false;
	public static boolean isAutoDownload = false;
	public static ArrayList<Item> itemList = null;
	/**
	 * When set, DataCenter refetches even a cache file younger than timeMillis.
	 */
	public static boolean hasNew = false;
	public static boolean isCancelDeleteFile = false; // 是否取消清理缓存文件操作
	public static boolean isMediaImageLoading = false;
	public static boolean recycleImage = false;
	public static boolean isFirstEntry = true;
	public static final int CHANNELCOUNT = 51;

	public static String page;
	public static String msg;
	/**
	 * Screen metrics default to 0 until assigned; WeiboListAdapter adds PICHEIGHT into a row's
	 * minimum height.
	 */
	public static float DENSITY;
	public static int width;
	public static int height;
	public static int PICWIDTH;
	public static int PICHEIGHT;
}
