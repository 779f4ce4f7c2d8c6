/*
 * Shows an article's images one page at a time in a ViewFlipper. Horizontal flings page through
 * them, a double tap toggles full-screen zoom mode, and the user can save the current image or
 * pass it to a share screen. onCreate binds the views, then initDatas builds the image list from
 * the launching Intent and calls addNewView, which inflates a page, fills its caption and either
 * loads the picture through showPic or shows a tap-to-load placeholder. The shared state is
 * initIndex (the page shown), bmap (the last loaded bitmap, which saving writes) and one ZoomState
 * used by every page's zoom view.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.welrenix.orange.R;
import com.welrenix.orange.data.DataCenter;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.ImageInfo;
import com.welrenix.orange.entity.archive.ArticleInfo;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.HelpUtil;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.util.SettingPreference;
import com.welrenix.orange.util.ZoomState;
import com.welrenix.orange.util.fileUtil.FileUtil;
import com.welrenix.orange.util.fileUtil.ImageZoomView;
import com.welrenix.orange.view.OnViewChangeListener;
import com.welrenix.orange.view.SimpleZoomListener;

import dalvik.system.VMRuntime;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片集activity
 */
public class ImageCollectionActivity extends Activity implements GestureDetector.OnGestureListener,View.OnClickListener,OnViewChangeListener {
	
	/**
	 * Set in initDatas to the most recently created instance, so other classes can reach it.
	 */
	public static ImageCollectionActivity imageCollectionContext;
	/**
	 * Receives touches from the image area; this activity is its listener for flings, and
	 * clickEvents adds a double-tap listener.
	 */
	private GestureDetector mGestureDetector;
	/**
	 * One zoom and pan state shared by each page's zoom view; paging is allowed only while it sits
	 * at pan x 0.5 and zoom 1.
	 */
	private ZoomState mZoomState;
	/**
	 * Handles pinch and pan only in full-screen mode; in normal mode its zoom state is set to
	 * null.
	 */
	private SimpleZoomListener mZoomListener;
	/** The current set of photos */
	private List<ImageInfo> imageInfoList;
	/**
	 * Index into imageInfoList of the page shown, so it must stay within the list; the page label
	 * shows it plus one.
	 */
	private int initIndex = 0;
	private ArticleInfo articleInfo;

	/** 返回按钮*/
	private ImageButton backBtn;
	/** 保存按钮 */
	private ImageButton saveBtn;
	/** 缩略图按钮 */
	private ImageButton thumbBtn;
	/** 分享按钮*/
	private ImageButton shareBtn;
	/** 顶部栏，页码数--imageGrid，缩放图片 */
	private RelativeLayout topBar;
	/** 底部栏，缩放图片 */
	private RelativeLayout bottomBar;
	/** <br/>页码文本信息*/
	private TextView pageCountTv;
	/** 图片信息帮助文字*/
	private ImageView notice_view;
	
	/**
	 * Request code for the thumbnail grid; onActivityResult acts only on results carrying this
	 * code.
	 */
	private final int REQUEST_IMAGE_GRID = 100;
	private AsyncImageLoader imageLoader;
	/**
	 * Value of the Intent extra "from"; the value "weibo" means a single image given by URL, with
	 * paging and captions turned off.
	 */
	private String from;
	/**
	 * These page views are reassigned by addNewView each time a new page is inflated, so they
	 * always refer to the newest page.
	 */
	private RelativeLayout layout_desc;
	private ImageView defaultImage;
	private RelativeLayout image_layout;
	private ImageZoomView iv_image;
	private ProgressBar loading;
	private View flipperView;
	private TextView tv_desc;
	/**
	 * Toggled by double tap; while it is true, captions stay hidden.
	 */
	private boolean isFullScreen = false; //是否是全屏模式
	
	private ViewFlipper vf;
	private LayoutInflater inflater;
	/**
	 * Bitmap of the current page once it has loaded; each page change sets it back to null.
	 */
	private Bitmap bmap;
	/**
	 * False when the article's favourite flag is "0"; in that case the save and share buttons are
	 * disabled.
	 */
	private boolean canSaveandShare = true;
	/**
	 * Per-target bind states read by the share dialog.
	 */
	private SharedPreferences sharedPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_imagecollection);
		// Asks the Dalvik runtime for a minimum heap of 5*1024*1024 = 5,242,880 bytes and a 0.75
		// target utilization before any bitmaps are loaded.
		VMRuntime.getRuntime().setMinimumHeapSize(5*1024*1024);
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
		// Order matters: findViews supplies the views that initDatas touches, and initDatas
		// creates mGestureDetector, which clickEvents dereferences.
		findViews();
		initDatas();
		clickEvents();
    }


	private void findViews(){
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		saveBtn = (ImageButton) findViewById(R.id.saveBtn);
		thumbBtn = (ImageButton) findViewById(R.id.thumbBtn);
		shareBtn = (ImageButton) findViewById(R.id.shareBtn);
		topBar = (RelativeLayout) findViewById(R.id.topBar);
		bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
		pageCountTv = (TextView) findViewById(R.id.pageCountTv);
		notice_view = (ImageView)findViewById(R.id.notice_view);
		vf = (ViewFlipper)findViewById(R.id.vf_flipper);
	}
	
	private void clickEvents(){
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		thumbBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);
		notice_view.setOnClickListener(this);
		// A double tap toggles full screen and re-centres the zoom, so each switch starts at pan
		// 0.5/0.5 and zoom 1.
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			public boolean onDoubleTap(MotionEvent e) {
				setFullScreen();//设置全屏
				resetZoomState(mZoomState);
				return true;
			}
		});
	}
	
	
	private void initDatas(){
		//判断是否进入产品帮助界面
		if(HelpUtil.showImageCollectionHelp(this)){
			notice_view.setVisibility(View.VISIBLE);
		}
		imageCollectionContext = this;
		// Preference file "weibo" stores one bind-state string per share target; the share dialog
		// treats the value "ok" as bound.
		sharedPreferences = getSharedPreferences("weibo", MODE_PRIVATE);
		inflater = LayoutInflater.from(this);
		mZoomState = new ZoomState();
		mGestureDetector = new GestureDetector(this);
		mZoomListener = new SimpleZoomListener(this,mGestureDetector);
		mZoomListener.SetOnViewChangeListener(this);
		imageLoader = new AsyncImageLoader();
		from = getIntent().getStringExtra("from");
		// Single-image case: builds a one-element list and a fresh ArticleInfo holding it, so
		// initIndex stays 0.
		if(from.equals("weibo")){
			imageInfoList = new ArrayList<ImageInfo>();
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.url = getIntent().getStringExtra("imageUrl");
			imageInfoList.add(imageInfo);
			articleInfo = new ArticleInfo();
			articleInfo.setImageInfoList(imageInfoList);
		}else{
			// Otherwise the extras carry the start index and a serialized ArticleInfo whose image
			// list is shown.
			Bundle bundle = getIntent().getExtras();
			initIndex = bundle.getInt("index");
			articleInfo = (ArticleInfo)bundle.getSerializable("articleInfo");
			imageInfoList = articleInfo.getImageInfoList();
			String isfavourite = articleInfo.getIsfavorite();
			if(isfavourite != null && isfavourite.equals("0")){
				canSaveandShare = false;
			}
	        
	        if(!canSaveandShare){
	        	shareBtn.setBackgroundResource(R.drawable.dis_share_image);
	        	shareBtn.setEnabled(false);
	    		saveBtn.setBackgroundResource(R.drawable.dis_download_image);
	    		saveBtn.setEnabled(false);
	        }
			vf.setLongClickable(true);
		}
		// Builds and shows the first page.
		addNewView(false);
	}
	

	/**
	 * 初始化viewFliper的view,并且设置当前图像的数据
	 * 
	 * @param isReturn 为true时复用当前的view
	 */
	private void addNewView(boolean isReturn){
		// The label is 1-based; for example, initIndex 2 with 5 images shows "3/5".
		pageCountTv.setText((initIndex+1)+"/"+imageInfoList.size());
		ImageInfo imageInfo = imageInfoList.get(initIndex);
		if(imageInfo != null){
			// With isReturn false, a fresh page is inflated and appended; onPageUp and onPageDown
			// then flip to it and remove the old child at index 0, so the flipper holds one page
			// at rest. With isReturn true, as when returning from the grid, the current page views
			// are reused.
			if(!isReturn){
				flipperView = inflater.inflate(R.layout.piccollection_viewflipper, null);
				layout_desc = (RelativeLayout)flipperView.findViewById(R.id.layout_desc);
				defaultImage = (ImageView)flipperView.findViewById(R.id.iv_default);
				tv_desc = (TextView) flipperView.findViewById(R.id.tv_desc);
				image_layout = (RelativeLayout)flipperView.findViewById(R.id.image_layout);
				iv_image = (ImageZoomView)flipperView.findViewById(R.id.iv_image);
				loading = (ProgressBar)flipperView.findViewById(R.id.loading);
				vf.addView(flipperView);
				// Attaches the new page's zoom view to the shared state, detaches the zoom
				// listener (normal mode) and resets the zoom, so a new page starts unzoomed.
				iv_image.setZoomState(mZoomState);
				mZoomListener.setZoomState(null);
				resetZoomState(mZoomState);
			}
			// Captions are shown only for article images, and are hidden when empty, null or in
			// full screen.
			if(!from.equals("weibo")){
				tv_desc = (TextView) flipperView.findViewById(R.id.tv_desc);
				String description = imageInfo.description;
				if(description == null || isFullScreen || description.equals("")){
					layout_desc.setVisibility(View.GONE);
				}else{
					layout_desc.setVisibility(View.VISIBLE);
				}
				tv_desc.setText(description);
			}else{
				layout_desc.setVisibility(View.GONE);
			}
			// Both views are hidden first; the steps below make one of them visible.
			defaultImage.setVisibility(View.GONE);
			iv_image.setVisibility(View.GONE);
			defaultImage.setOnClickListener(this);
			// Touches on the image area go to the gesture detector, which drives flings and double
			// taps.
			image_layout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(!from.endsWith("weibo")){
						event.getAction();
						if(event.getPointerCount() == 1){
						}
					}
					return mGestureDetector.onTouchEvent(event);
				}
			});
			// Loads at once when the text-mode preference returns true, or when a cached file
			// exists whose name is the MD5 of the URL under the jpg cache path. Otherwise the
			// placeholder is shown, and tapping it loads the image through onClick.
			if(SettingPreference.getTextmodePreference(this) || (!SettingPreference.getTextmodePreference(this) && FileUtil.isExistFile(Globals.FILE_PATH_CACHE_JPG + MD5.toMD5(imageInfo.url)))){
				showPic(false);
			}else{
				defaultImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * showPic(显示加载到内存中的图片)
	 */
	private void showPic(final boolean isDownClick){
		String imageUrl = imageInfoList.get(initIndex).url;
		if(imageUrl != null && !imageUrl.equals("")){
			loading.setVisibility(View.VISIBLE);
			// A non-null return value is shown right away by the block after this call; results
			// passed to the callback are handled inside it.
			Bitmap bitmap = imageLoader.loadBitmap(imageUrl,new AsyncImageLoader.ImageCallback(){
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					// A page flung away meanwhile keeps its picture out of the page shown now.
					if(!imageUrl.equals(imageInfoList.get(initIndex).url)){
						return;
					}
					if(imageBitmap != null){
						bmap = imageBitmap;
						iv_image.setImage(imageBitmap);
						iv_image.setVisibility(View.VISIBLE);
						defaultImage.setVisibility(View.GONE);
					}else{
						// Only a tap on the placeholder reports a failure; the message depends on
						// whether the network is reachable (timeout) or not (no network).
						if(isDownClick){
							if(ConnectivityManagerUtil.isAccessNetwork(ImageCollectionActivity.this)){
								showToast(getString(R.string.net_timeout));
							}else{
								showToast(getString(R.string.noNet));
							}
						}
						// The placeholder stays visible so the user can tap it to retry.
						defaultImage.setVisibility(View.VISIBLE);
					}
					loading.setVisibility(View.GONE);
				}
			});
			
			if(bitmap != null){
				bmap = bitmap;
				iv_image.setImage(bitmap);
				loading.setVisibility(View.GONE);
				iv_image.setVisibility(View.VISIBLE);
				defaultImage.setVisibility(View.GONE);
			}
		}else{
			// With no URL, only the spinner is hidden, leaving neither the image nor the
			// placeholder visible.
			loading.setVisibility(View.GONE);
		}
	}
	
	
	/*
	 * 点击事件处理函数
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// A placeholder tap retries loading, with failure toasts.
			case R.id.iv_default:
				showPic(true);
				break;
			case R.id.notice_view:
				notice_view.setVisibility(View.GONE);
				break;
			case R.id.backBtn:
				finish();
				break;
			case R.id.shareBtn:
				showShareDialog();
				break;
			case R.id.saveBtn:
				
				if(!canSaveandShare){
					return;
				}
				// bmap is null until an image for the current page has loaded, and paging or a
				// thumbnail pick resets it.
				if(bmap == null){
					showToast(getString(R.string.pic_save_fail));
					return;
				}
				// Returns null on failure; saveFile shows its own toast in that case.
				String filePath = saveFile();
				if(filePath == null){
					return;
				}
				 Uri fileUri = Uri.fromFile(new File(filePath));
			     // Asks the media scanner to index the new file.
			     sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
				break;
			case R.id.thumbBtn:
				// The grid receives the whole article; its pick comes back as "initIndex" in
				// onActivityResult.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("articleInfo", articleInfo);
				intent.putExtras(bundle);
				intent.setClass(this, ImageGridActivity.class);
				startActivityForResult(intent, REQUEST_IMAGE_GRID);
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * saveFile(保存文件到sd卡)
	 *
	 * @return 保存的文件路径，失败时为null
	 */
	private  String saveFile(){
		String  savedPath = null;
		// Saves to Data_FILE_PATH, or to SAVE_IMAGE_PATH when DataCenter reports an SD card. The
		// path is joined directly to the file name, so it must end with a separator.
		String sdCardPath = Globals.Data_FILE_PATH;
        if(DataCenter.ExistSDCard()){
        	sdCardPath = Globals.SAVE_IMAGE_PATH;
        }
        
        File f = new File(sdCardPath);
		if(!f.exists()){
			// mkdir creates only the last directory level, not missing parents.
			f.mkdir();
		}
		// The file name is the current time in milliseconds followed by ".jpg".
		long filename = System.currentTimeMillis();  
	    File picPath = new File(sdCardPath + filename + ".jpg");  
	    try {  
	        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(picPath));
	        if(bmap != null){
	        	// JPEG at quality 100, the highest setting.
	        	bmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);  
	    	    bos.flush();  
	    	    bos.close();  
	    	    showToast(getString(R.string.pic_has_saved_into)+sdCardPath+filename+".jpg");
	    	    savedPath = sdCardPath+filename+".jpg";
	        }
	    }catch (Exception e) {  
	    	// Any exception shows the failure toast and leaves savedPath null.
	    	showToast(getString(R.string.pic_save_fail));
	        e.printStackTrace();  
	    } 
	    return savedPath;
	}
	
	/**
	 * 重设图片的缩放状态
	 */
	private void resetZoomState(ZoomState mZoomState) {
		// Pan 0.5/0.5 centres the image and zoom 1 is unzoomed; the paging checks compare against
		// exactly these values. notifyObservers pushes the change to the observing views.
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}
	
	
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true from onDown lets the detector go on to report onFling for the same
		// gesture.
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	

	/**
	 * 手势事件处理函数
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// More than 80 pixels of horizontal travel pages. For example, a fling from x 300 to x 150
		// moves 150 pixels left and calls onPageDown; a move to the right calls onPageUp.
		if (e2.getX() - e1.getX() > 80) {
			onPageUp();
		}else if(e1.getX() - e2.getX() > 80) {
			onPageDown();
		}
		return false;
	}
	
	/**
	 * 处理向前翻页的事件
	 */
	private void onPageUp() {
		// Pages only for article images and only while unzoomed and centred; on the first page it
		// does nothing.
		if(!from.endsWith("weibo")){
			if (mZoomState.getPanX() == 0.5 && mZoomState.getZoom() == 1f) {
				if (initIndex != 0 ) {
					initIndex--;
					// Clears the previous page's bitmap so saving cannot write it.
					bmap = null;
					addNewView(false);
					// The old page is child 0 and the new one is child 1; showPrevious from 0
					// wraps around to 1, and removeViewAt(0) then drops the old page.
					showPreviousView();
					vf.removeViewAt(0);	
				}
			}
		}
	}
	
	/**
	 * onPageDown(处理向后翻页的事件)
	 */
	private void onPageDown() {
		if(!from.endsWith("weibo")){
			if (mZoomState.getPanX() == 0.5 && mZoomState.getZoom() == 1f) {
				if (initIndex != imageInfoList.size()-1) {
					initIndex++;
					bmap = null;
					addNewView(false);
					// showNext moves from the old page at index 0 to the new page at index 1
					// before the old page is removed.
					showNextView();
					vf.removeViewAt(0);
				}
			}
		}
	}
	
	private void showPreviousView() {
		vf.setInAnimation(this,R.anim.in_righttoleft);
        vf.setOutAnimation(this,R.anim.out_righttoleft);
        vf.setFlipInterval(10);
		vf.showPrevious();
	}


	private void showNextView() {
		vf.setInAnimation(this,R.anim.in_lefttoright);
        vf.setOutAnimation(this,R.anim.out_lefttoright);
        vf.setFlipInterval(10);
		vf.showNext();
	}
	
	/**
	 * Leaving full screen restores the bars, the caption if it is non-empty, and detector-only
	 * touches on the image. Entering hides them and routes image touches through the zoom listener
	 * with the shared state, so pinch and pan work.
	 */
	private void setFullScreen() {
		if(isFullScreen){
			isFullScreen = false;
			topBar.setVisibility(View.VISIBLE);
			String description = imageInfoList.get(initIndex).description;
			if(description != null && !description.equals("")){
				layout_desc.setVisibility(View.VISIBLE);
			}
			iv_image.setZoomState(mZoomState);
			mZoomListener.setZoomState(null);
			iv_image.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mGestureDetector.onTouchEvent(event);
				}
			});
			bottomBar.setVisibility(View.VISIBLE);
		}else{
			isFullScreen = true;
			topBar.setVisibility(View.GONE);
			layout_desc.setVisibility(View.GONE);
			iv_image.setZoomState(mZoomState);
			mZoomListener.setZoomState(mZoomState);
			iv_image.setOnTouchListener(mZoomListener);
			bottomBar.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * showShareDialog(显示分享对话框)
	 */
	private void showShareDialog(){
		//检查微薄登录
		if(articleInfo != null){
			// A favourite flag of "0" blocks sharing, the same rule that sets canSaveandShare.
			String isFav = articleInfo.getIsfavorite();
			if(isFav != null && isFav.equals("0")){
				showToast(getString(R.string.sorry_article_cannot_share));
			}else{
				new AlertDialog.Builder(ImageCollectionActivity.this)
				.setTitle(getString(R.string.forward_weibo)) 
				.setItems(new String[]{getString(R.string.forwardtosina),getString(R.string.forwardtoqq)}, new DialogInterface.OnClickListener() { 
		             public void onClick(DialogInterface dialog, int which) {
		            	 dialog.dismiss();//关闭对话框 
		            	 // which is the index of the chosen item: 0 for the first target, 1 for
		            	 // the second.
		            	 if(which == 0 || which == 1){
		            		 if(!ConnectivityManagerUtil.isAccessNetwork(ImageCollectionActivity.this)){
		            			 showToast(getString(R.string.noNet));
		            		 }else{
		            			 String typeName = "sina";
		            			 if(which == 0){
		            				 typeName = "sina";
		            			 }else if(which == 1){
		            				 typeName = "qq";
		            			 }
		            			 // If the target is bound ("ok"), its name goes into
		            			 // Globals.k_weibo_type and the send screen opens. Otherwise a
		            			 // login web page opens with Globals.sid appended, unless the
		            			 // DbHelper count already exceeds Globals.CHANNELCOUNT.
		            			 String bindState = sharedPreferences.getString(typeName, "");
		            			 if(bindState.equals("ok")){
		            				 Globals.k_weibo_type = typeName;
		            				 transToWeibo();
		            			 }else{
		            				 DbHelper dbHelper = new DbHelper(ImageCollectionActivity.this);
	            					 if(dbHelper.getCount() > Globals.CHANNELCOUNT){
	            						 Toast.makeText(ImageCollectionActivity.this, getString(R.string.cannot_add_again), Toast.LENGTH_SHORT).show();
	            					 }else{
	            						 Intent intent = new Intent(ImageCollectionActivity.this, WebViewActivity.class);
	            						 String netUrl = "";
	            						 if(which == 0){
	            							 netUrl = getString(R.string.sinaUrl);
	            						 }else{
	            							 netUrl = getString(R.string.qqUrl);
		            					 }
	                        	    	 intent.putExtra("url", netUrl + Globals.sid);
	            						 ImageCollectionActivity.this.startActivity(intent);
	            					 }
		            			 }
		            		 }
		            	 }
		             } 
		        }).show();
			}
		}
	}
	
	/**
	 * transToWeibo(界面跳转到weibo分享界面)
	 */
	private void transToWeibo(){
		Intent intent = new Intent();
		intent.putExtra("isCollections", true);
		// The "from" extra tells the send screen the image's origin: a single image, an article
		// with an rss id (passed with its source), or an archive article passed by id.
		if(from.equals("weibo")){
			intent.putExtra("from", "weiboImageCollenction");
		}else{
			String articleRssId = articleInfo.getRssid();
			if(articleRssId != null && articleRssId.length() > 0){
				intent.putExtra("from", "rss");
				intent.putExtra("id", articleRssId);
				intent.putExtra("source", articleInfo.getSource());
			}else{
				intent.putExtra("from", "archive");
				intent.putExtra("id", articleInfo.getId());
				intent.putExtra("source", "http://www.news-source.example/");
			}
		}
		intent.putExtra("typename", articleInfo.getTypeName());
		// Sends the current page's URL and caption along with the article's title.
		intent.putExtra("url", imageInfoList.get(initIndex).url);
		intent.putExtra("description", articleInfo.getTitle());
		intent.putExtra("imgdescription", imageInfoList.get(initIndex).description);
		intent.setClass(this, WeiboSendActivity.class);
		startActivity(intent);
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on grid results that carry data; initIndex defaults to 0 if the extra is
		// missing. addNewView(true) refills the current page without flipping.
		if(requestCode != 0){
			if(data != null){
				if(requestCode == REQUEST_IMAGE_GRID){
					initIndex = data.getExtras().getInt("initIndex",0);
					bmap = null;
					addNewView(true);
				}
			}
		}
	}
	
	public void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void OnViewChange(int view) {
		
	}


	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the help overlay shows, any key only hides it, and the default handling is
		// skipped, so Back dismisses the overlay instead of closing the screen.
		if(notice_view.getVisibility() == View.VISIBLE){
			notice_view.setVisibility(View.GONE);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}	
	
}
