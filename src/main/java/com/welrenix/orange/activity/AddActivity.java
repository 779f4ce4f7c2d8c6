/*
 * Shows a cover screen that cross-fades downloaded images and then leaves for the main screen. On
 * create it records the display size in Globals and requests cover XML through DataCenter, which
 * CoverHandler parses into tip, text and cover-tip lists. When the network is reachable and the
 * screen was not opened from the main flip, each tip image is fetched on its own thread into the
 * cover image directory. The last thread posts DOWNLOADIMGAEOK to myHandler, which loads the
 * matching cached files into drawableList and hands the first fade-in to the second CoverView. The
 * two animation listeners then pass the images between the stacked views, using isFirstAnim and
 * isSecondAnim to choose which one advances.
 */
package com.welrenix.orange.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.welrenix.orange.R;
import com.welrenix.orange.data.CallBack;
import com.welrenix.orange.data.DataCenter;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.CoverText;
import com.welrenix.orange.entity.CoverTip;
import com.welrenix.orange.entity.Tip;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.net.Cookie;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.net.SidOperation;
import com.welrenix.orange.util.ApplicationInfo;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.util.fileUtil.FileDir;
import com.welrenix.orange.util.fileUtil.FileUtils;
import com.welrenix.orange.util.xmlUtil.CoverHandler;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;
import com.welrenix.orange.view.CoverView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Shows the cover images, cross-fading between two stacked CoverViews, and leaves with a left
 * fling or a tap on the flip image.
 *
 * @describe 图片内容广告activity
 */
public class AddActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener {

	/**
	 * Fed by onTouchEvent and by onTouch on the flip image; its listener acts only on leftward
	 * flings.
	 */
	private GestureDetector mGestureDetector = null;
	private ImageView filpImageView = null;
	private ImageView logoImageview = null;
	private AsyncImageLoader imageLoader = null;
	/**
	 * API level read once in findViews, sent in the cover request and compared with ECLAIR before
	 * overridePendingTransition.
	 */
	private int sdkVersion = 0;
	
	/**
	 * Null until a cover response parses; its order sets the order images are decoded in, and
	 * detail indexes it with imageIndex.
	 */
	private ArrayList<Tip> tipList = null;
	private ArrayList<Drawable> drawableList = null;
	/**
	 * Position of the image being shown; wraps to 0 on reaching drawableList.size() and also
	 * indexes tipList and coverTipList in detail.
	 */
	private int imageIndex = 0;
	
	
	/**
	 * Listing of the cover image directory, taken in initViewData and again when downloads finish;
	 * null if the directory cannot be listed.
	 */
	File[] cacheImages =null;
	private File file = null;
	FileUtils utils = null;
	
	
	private ArrayList<CoverText> textList = null;
	private ArrayList<CoverTip> coverTipList = null;
	
	/**
	 * firstAnim fades alpha from 1 to 0 and secondAnim from 0 to 1, each over 4000 ms; the two
	 * flags below pick which end listener loads the next image.
	 */
	private AlphaAnimation firstAnim = null;
	private AlphaAnimation secondAnim = null;
	private boolean isFirstAnim = false;
	private boolean isSecondAnim = false;
	/**
	 * Set by detail when the shown cover has a link; read by detailClick when the detail image is
	 * tapped.
	 */
	private String currentTipType = null;
	private String currentTipUrl = null;
	
	/**
	 * Message codes switched on by myHandler.
	 */
	public final int DOWNLOADIMGAEOK = 0;
	public final int DOWNLOADFIAL = 1;
	public final int TIMEOUTSHOWDEFAULT = 2;
	
	private CoverView firstCoverView = null;
	private CoverView secondCoverView = null;
	
	/**
	 * Becomes true once cached images are on screen, so a later TIMEOUTSHOWDEFAULT does not cover
	 * them with the default picture.
	 */
	private boolean initImageOk = false;
	/**
	 * Set in onDestroy; the parse callback and download threads check it before posting to
	 * myHandler.
	 */
	private boolean isCancel = false;
	/**
	 * Count of finished download threads, incremented while holding the tipList lock so each
	 * thread sees a distinct value.
	 */
	private int coversDone = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cover_layout);	
		findViews();
		initDatas();
	}

	/**
	 * The flip image gets a click listener and a touch listener: a tap flips through onClick, and
	 * its touches also reach the gesture detector, so a left fling on it flips too.
	 */
	public void findViews() {
		sdkVersion = android.os.Build.VERSION.SDK_INT; 
		
		firstCoverView = (CoverView)findViewById(R.id.firstCover_imageView);
		secondCoverView = (CoverView)findViewById(R.id.secondCover_imageView);
		
		filpImageView = (ImageView) this.findViewById(R.id.flip_imageView);
	
		filpImageView.setOnClickListener(this);
		filpImageView.setOnTouchListener(this);
		logoImageview = (ImageView)findViewById(R.id.logo_imageview);
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
	}

	/**
	 * Globals are set up only when the screen was not opened from the main flip. The picture width
	 * leaves 10 dp on each side: width 480 at density 1.5 gives 480 - 30 = 450, and the height
	 * becomes (int)(450 * 0.85) = 382.
	 */
	@SuppressWarnings("deprecation")
	public void initDatas() {
		if(!Globals.isMainFlip)
			initGlobals(this);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Globals.width = dm.widthPixels;
		Globals.height = dm.heightPixels;
		Globals.DENSITY = dm.density;
		
		Globals.PICWIDTH = (int)(Globals.width - 20 * Globals.DENSITY);
		Globals.PICHEIGHT = (int)(Globals.PICWIDTH * 0.85);
		Globals.Data_FILE_PATH = this.getFilesDir()+"/";
		initViewData();
	}
	
	private void initViewData(){
		drawableList = new ArrayList<Drawable>();
		textList = new ArrayList<CoverText>();
		
		// The animations are built before any response can arrive and start them.
		getCoverAnimation();
		file = new File(Globals.FILE_PATH_CLIENTCOVER_IMAGES);
		cacheImages = file.listFiles();
		// The first entry shows default_1 and later visits show default2 while the cover request
		// runs.
		if(Globals.isFirstEntry)
			firstCoverView.setImageBackgroundDrawable(this.getResources().getDrawable(R.drawable.default_1));
		else
			firstCoverView.setImageBackgroundDrawable(getResources().getDrawable(R.drawable.default2));
		
		getCoverInfo();
	}
	
	/**
	 * For each tip in order, scans the cached files for one named with the MD5 of its image URL
	 * and decodes it. Tips with no matching file are skipped, so drawableList can be shorter than
	 * tipList.
	 */
	private void initImagesFromSDCard(){
		Log.d("initImagesFromSDCard", "initImagesFromSDCard");
		if(drawableList !=null)
			drawableList.clear();
		else
			drawableList = new ArrayList<Drawable>();
		for(int i = 0; i < tipList.size(); i++){
			for(int j = 0; j < cacheImages.length; j++){
				String filePath = cacheImages[j].getPath();
    			// Only the name after the last '/' is compared, because download threads name each
    			// file with the MD5 of the image URL.
    			int index = filePath.lastIndexOf("/");
    			String end_point = filePath.substring(index + 1);
    			Log.d("initImagesFromSDCard", "end_point" + end_point);
    			if(end_point.equals(MD5.toMD5(tipList.get(i).imgurl))){
    				drawableList.add(new BitmapDrawable(BitmapFactory.decodeFile(cacheImages[j].getPath())));
    				break;
    			}
			}
		}
	}
	/**
	 * 初始化数据
	 */
	private void initGlobals(Context context) {
		// 初始化本地变量
		Globals.pdsn = ApplicationInfo.getDeviceId(context);
		// Filled before any request, since getCoverInfo puts pdsn, sid and client_version into the
		// query.
		Globals.isCMWap = ConnectivityManagerUtil.isCMWap(context);
		Globals.sid = SidOperation.getSid(context);
		Globals.client_version = ApplicationInfo.getAppVersionName(context);
		
		// 清空SD卡中过期文件，初始化文件流
		FileDir.clearCacheOverSaveTime(this);
		// Runs after expired cache files are cleared.
		FileDir.create();
	}
	
	private void getCoverAnimation(){
		firstAnim = new AlphaAnimation(1, 0);
		firstAnim.setDuration(4000);
		// fillAfter keeps the end alpha, so a view that faded out stays transparent until it gets
		// another animation.
		firstAnim.setFillAfter(true);
		firstAnim.setAnimationListener(new FirstAnimListener());
		
		secondAnim = new AlphaAnimation(0, 1);
		secondAnim.setDuration(4000);
		secondAnim.setFillAfter(true);
		secondAnim.setAnimationListener(new SecondAnimListener());
	}
	
	
	class FirstAnimListener implements Animation.AnimationListener{
		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// On an advancing cycle the next image goes on the second view, which gets the fade-in
			// while the first view fades out, and the flags swap. With three images, index 2
			// becomes 3 and wraps to 0. Otherwise only the first view's detail button is
			// refreshed.
			if(isFirstAnim){
				imageIndex++;
				if(imageIndex >= drawableList.size()){
					imageIndex = 0;
				}
				secondCoverView.setImageBackgroundDrawable(drawableList.get(imageIndex));
				detail(secondCoverView);
				secondCoverView.setAnim(secondAnim);
				firstCoverView.setAnim(firstAnim);
				firstAnim.start();
				secondAnim.start();
				isFirstAnim = false;
				isSecondAnim = true;
			}else{
				detail(firstCoverView);
			}
		}
	}
	
	class SecondAnimListener implements Animation.AnimationListener{
		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Mirrors FirstAnimListener with the views swapped: the first view gets the next image
			// and the fade-in, the second view gets the fade-out, and isFirstAnim is set for the
			// next cycle.
			if(isSecondAnim){
				imageIndex++;
				if(imageIndex >= drawableList.size()){
					imageIndex = 0;
				}
				secondCoverView.setAnim(firstAnim);
				firstCoverView.setImageBackgroundDrawable(drawableList.get(imageIndex));
				detail(firstCoverView);
				firstCoverView.setAnim(secondAnim);
				firstAnim.start();
				secondAnim.start();
				isFirstAnim = true;
				isSecondAnim = false;
			}else{
				// When neither view is advancing, the second view's detail button is refreshed
				// only if isFirstAnim is set.
				if(isFirstAnim){
					detail(secondCoverView);
				}
			}
		}
	}
	/**
	 * Shows the detail button only when the cover tip at imageIndex has the same image URL as the
	 * tip and a non-empty tipUrl, and records that tip's type and URL for detailClick. On a URL
	 * mismatch the button is hidden but keeps any listener it already had.
	 */
	private void detail(CoverView coverView){
		if(coverTipList.get(imageIndex).imageUrl.equals(tipList.get(imageIndex).imgurl)){
			if((coverTipList.get(imageIndex).tipUrl != null) && !(coverTipList.get(imageIndex).tipUrl.equals(""))){
				coverView.detailImage.setVisibility(View.VISIBLE);
				coverView.detailImage.setOnClickListener(new DetailImageClick());
				currentTipType = coverTipList.get(imageIndex).tipType;
				currentTipUrl = coverTipList.get(imageIndex).tipUrl;
		    }else{
		    	coverView.detailImage.setVisibility(View.INVISIBLE);
		    	coverView.detailImage.setOnClickListener(null);
		    }
		}else{
			coverView.detailImage.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Finds each text entry whose imgurl matches the current tip's image. The shadow is hidden
	 * only when title, source and content are all empty, and a non-empty source is shown after the
	 * prefix "来自 ".
	 */
	private void setText(CoverView cover){
		String imageUrl = tipList.get(imageIndex).imgurl;
		for(int i = 0; i < textList.size(); i++){
			if(textList.get(i).imgurl.equals(imageUrl)){
				if(textList.get(i).title.equals("") && textList.get(i).source.equals("") && textList.get(i).content.equals(""))
					cover.setShadowVisibility(View.INVISIBLE);
				else
					cover.setShadowVisibility(View.VISIBLE);
				if(textList.get(i).title != null)
					cover.setCoverTitle(textList.get(i).title);
				else
					cover.setCoverText("");
				
				if(textList.get(i).source != null && !textList.get(i).source.equals(""))
					cover.setCoverFrom("来自 "+textList.get(i).source);
				else
					cover.setCoverFrom("");
				
				if(textList.get(i).content != null)
					cover.setCoverText(textList.get(i).content);
				else
					cover.setCoverText("");
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Every touch on the activity goes to the detector, so a left fling anywhere flips.
		return mGestureDetector.onTouchEvent(event);
	}

	private class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Negative X velocity means the finger moved left.
			if (velocityX < 0) {
				// 向左滑动
				coverFlip();
				return false;
			}

			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	
	/**
	 * 获取封面信息
	 */
	private void getCoverInfo() {
		// The params value is URL-encoded, so "480x800|MODEL|8" is sent as "480x800%7CMODEL%7C8".
		// The one-argument encode uses the platform default charset.
		StringBuffer strBufCoverUrl = new StringBuffer(Globals.k_url_cover);
		strBufCoverUrl.append("?pdsn=").append(Globals.pdsn);
		strBufCoverUrl.append("&pdname=").append(Cookie.getUrlCookie(this));
		strBufCoverUrl.append("&sid=").append(Globals.sid);
		strBufCoverUrl.append("&ver=").append(Globals.client_version);
		strBufCoverUrl.append("&params=");
		strBufCoverUrl.append(URLEncoder.encode(Globals.width + "x"
				+ Globals.height + "|" + android.os.Build.MODEL + "|"
				+ sdkVersion));

		// On the first entry a timeout posted 4000 ms after the request shows default2 unless
		// images are ready by then.
		if(Globals.isFirstEntry)
			myHandler.sendEmptyMessageDelayed(TIMEOUTSHOWDEFAULT, 4000);
		DataCenter.execute(strBufCoverUrl.toString(), Globals.TYPE_COVER, new CallBack() {
			@Override
			public void DataCallBack(InputStream is) {

				// A null stream or a failed parse leaves the lists unset and posts nothing, so
				// only the timeout can change the screen.
				if (is != null) {
					try {
						CoverHandler handler = new CoverHandler();
						boolean isGetRequestCover = XmlSAXParser.excuteXmlParser(handler, is);
						if (isGetRequestCover) {
							tipList = handler.getTipList();
							textList = handler.getTextList();
							coverTipList = handler.getCoverTipList();
							SidOperation.saveSid(AddActivity.this);
							Log.d("initImagesFromSDCard", "getCoverInfo" + Globals.isMainFlip);
							// Downloads start only when the network is reachable, the screen was
							// not opened from the main flip, and tips were parsed. Otherwise the
							// images already cached are shown.
							if(ConnectivityManagerUtil.isAccessNetwork(AddActivity.this) && !Globals.isMainFlip && tipList != null){
								
								getCover();
							}else if(!isCancel){
								
								myHandler.sendEmptyMessage(DOWNLOADIMGAEOK);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});

	}

	/**
	 * 判断是否需要请求封面
	 * 
	 * @return true:请求，false:不请求
	 */
	private boolean isRequestCover() {

		// True when the response had at least one tip.
		return  !(tipList.size() == 0);
	}

	/**
	 * 获取封面图片
	 */
	private void getCover() {
		if (isRequestCover()) {
			getHttpCover();
		}
	}

	/**
	 * 下载图片
	 */
	private void getHttpCover() {
		// Starts one thread per tip. Each thread writes its image under the MD5 of the tip URL,
		// the name initImagesFromSDCard looks for.
		Log.d("getHttpCover", "getHttpCover");
		if(tipList != null){
			for(int i=0;i<tipList.size();i++){				
				final int index = i;
				final String urlp = tipList.get(index).imgurl;
				Log.d("getHttpCover", "urlp"+urlp);
				Log.d("getHttpCover", "urlp before new thread");
				Thread downloadThread = new Thread(new Runnable(){
					
					@Override
					public void run() {
						
						Log.d("Thread", "Thread url run");
						if(tipList.get(index) != null && tipList.get(index).imgurl != null){
							String url = tipList.get(index).imgurl;
							// The requested file inserts the screen size before the extension:
							// "a/b.jpg" on a 480x800 screen is fetched as "a/b.m480x800.jpg". The
							// saved name still uses the MD5 of the unchanged URL.
							String start = url.substring(0, url.lastIndexOf("."));
			 				String end = url.substring(url.lastIndexOf(".")+1);
			 				
			 				byte[] byteData;
							byteData = HttpUtil.isConvertByte(HttpUtil.doGetRequestStream(start+".m"+Globals.width+"x"+Globals.height+"."+end));
			 				Log.d("Thread", "Thread url"+url);
			 				// A failed write is ignored, and the thread still counts toward
			 				// coversDone.
			 				try {
								HttpUtil.byteToFile(byteData, Globals.FILE_PATH_CLIENTCOVER_IMAGES+MD5.toMD5(url));
							} catch (IOException e) {
							}
							// Only the thread that finishes last posts completion, once every tip's
							// file is written. The handler then counts the cached files before using
							// them.
							boolean last;
							synchronized (tipList) {
								last = ++coversDone == tipList.size();
							}
							if(!isCancel)
								if(last)
									myHandler.sendEmptyMessage(DOWNLOADIMGAEOK);
						}
					}
				
				});
				downloadThread.start();
			}
		}	
		
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DOWNLOADIMGAEOK:
				cacheImages = file.listFiles();
				// The cache is used only if it holds at least one file per tip and one of them is a
				// tip's picture. Otherwise the default image stays.
				if(cacheImages != null && cacheImages.length >= tipList.size())
					initImagesFromSDCard();
				// Hands the image at imageIndex and the fade-in to the second view, and sets
				// isSecondAnim so SecondAnimListener advances when it ends.
				if(!drawableList.isEmpty()){
					initImageOk = true;
					secondCoverView.setImageBackgroundDrawable(drawableList.get(imageIndex));
					secondCoverView.setAnim(secondAnim);
					
					detail(secondCoverView);
					isSecondAnim = true;
					logoImageview.setVisibility(View.VISIBLE);
				}else{			
					firstCoverView.setImageBackgroundDrawable(getResources().getDrawable(R.drawable.default2));
				}
				filpImageView.setVisibility(View.VISIBLE);
				// Cleared here so later visits start from default2 instead of default_1.
				Globals.isFirstEntry = false;
				break;
				
			case DOWNLOADFIAL:
				firstCoverView.setImageBackgroundDrawable(AddActivity.this.getResources().getDrawable(R.drawable.default2));
				filpImageView.setVisibility(View.VISIBLE);
				break;
			case TIMEOUTSHOWDEFAULT:
				// Shows the default only if no images appeared within the timeout and the activity
				// is still alive.
				if(!initImageOk && !isCancel){
					firstCoverView.setImageBackgroundDrawable(AddActivity.this.getResources().getDrawable(R.drawable.default2));
					filpImageView.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 翻页
	 */
	private void coverFlip() {
		// When opened from the main flip it only finishes. Otherwise it sets the flip and
		// offline-download flags in Globals before starting MainActivity. Both paths override the
		// exit transition from API 5 (ECLAIR) up.
		Intent intent = new Intent();
		if(Globals.isMainFlip){
			this.finish();
			if(sdkVersion >= Build.VERSION_CODES.ECLAIR)
				overridePendingTransition(R.anim.noanim, R.anim.cover_out);
		}  
		else{
			Globals.isCoverFlip = true;
			Globals.isFirstOffLineDownload = true;
			intent.setClass(this, MainActivity.class);
			AddActivity.this.startActivity(intent);
			AddActivity.this.finish();
			if(sdkVersion >= Build.VERSION_CODES.ECLAIR)
				overridePendingTransition(R.anim.noanim, R.anim.cover_out);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.flip_imageView:
			coverFlip();
			break;
		default:
			break;
		}
	}

	/**
	 * 处理detail点击操作
	 */
	private void detailClick(){
		// The tip type picks the target. archivelist opens MediaListActivity, appstore and
		// minisite open the URL with a VIEW intent, and archive opens ArticleActivity. Any other
		// type does nothing, and an empty or null URL does nothing.
		Intent intent = new Intent();
		if(currentTipType.equals("archivelist")){
			if((currentTipUrl != null) && (!currentTipUrl.equals(""))){
				intent.setClass(this, MediaListActivity.class);
				intent.putExtra("url", currentTipUrl);
				intent.putExtra("from", "ad");	
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}else if(currentTipType.equals("appstore") || currentTipType.equals("minisite")){
			if((currentTipUrl != null) && (!currentTipUrl.equals(""))){
				intent.setAction("android.intent.action.VIEW");
				intent.setData(Uri.parse(currentTipUrl));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}else if(currentTipType.equals("archive")){
			if((currentTipUrl != null) && (!currentTipUrl.equals(""))){
				intent.setClass(this, ArticleActivity.class);
				intent.putExtra("urlIntentID", currentTipUrl);
				intent.putExtra("from", "ad");
				
				// ArticleActivity gets a one-element urls array holding the tip URL.
				String[] urls = new String[1];
				for (int i = 0; i < urls.length; i++) {
					urls[i] = currentTipUrl;
				}
				intent.putExtra("urls", urls);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
		
		
	}
	
	class DetailImageClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			detailClick();
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Both views feed the same detector. Returning true consumes the event, so the view's own
		// click handling does not run for it.
		boolean handled = false;
		switch (view.getId()) {
		case R.id.flip_imageView:
			handled = mGestureDetector.onTouchEvent(event);
			break;
		case R.id.detailImage:
			handled = mGestureDetector.onTouchEvent(event);
			break;
		default:
			break;
		}
		return handled;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes with the cover exit transition. The method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			if (sdkVersion >= Build.VERSION_CODES.ECLAIR)
			overridePendingTransition(R.anim.noanim,
					R.anim.cover_out);
		}

		return false;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// isMainFlip is reset here, so the next cover screen initialises Globals again unless it
		// is set first.
		Globals.isMainFlip = false;
		drawableList = null;
		if(imageLoader != null)
			imageLoader.shutDown();
		// Download threads and the parse callback check this flag before posting, so late results
		// are not delivered after destroy.
		isCancel = true;
		System.gc();
	}
}
