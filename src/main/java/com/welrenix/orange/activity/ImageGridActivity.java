/*
 * Shows an article's images, passed in the "articleInfo" extra, as a grid of 100x100 thumbnails.
 * The adapter and loader are built only when the article has an image list. In getView, each row
 * either fetches its thumbnail at once or waits for a tap on its download icon. Both paths go
 * through showImage and the shared AsyncImageLoader. Tapping a cell returns its position as the
 * result. The back button and the back key also close ImageCollectionActivity through its static
 * reference.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.ImageInfo;
import com.welrenix.orange.entity.archive.ArticleInfo;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.MD5;
import com.welrenix.orange.util.SettingPreference;
import com.welrenix.orange.util.fileUtil.FileUtil;

import java.util.List;

/**
 * 查看文章内容中的所有图片
 */
public class ImageGridActivity extends Activity implements View.OnClickListener {
	private ImageButton backBtn;//返回
	private ImageButton singleimgBtn;//切换单张显示
	private GridView gridView;//网格控件
	/**
	 * Stays null when the article or its image list is null, which is why onDestroy checks it
	 * before freeing the cache.
	 */
	private AsyncImageLoader loader;//异步加载网络图片工具类
	
	private ArticleInfo articleInfo;//文章信息
	private List<ImageInfo> imageList;//文章中的图片列表
	private ImageGridViewAdapter adapter;//图片列表适配器
	private LayoutInflater inFlater;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_gridimage);
        // The views must exist before initDatas sets the adapter on gridView and before
        // clickEvents attaches listeners to them, so this order is required.
        findViews();
        initDatas();
        clickEvents();
    }
	
    /**
     * 找控件
     */
	private void findViews() {
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		singleimgBtn = (ImageButton) findViewById(R.id.singleimgBtn);
		gridView = (GridView) findViewById(R.id.gridView);
	}
    
	/**
	 * 初始化数据
	 */
	private void initDatas() {
		inFlater = LayoutInflater.from(this);
		// getExtras() has to be non-null here, so the starting intent must carry extras. A missing
		// "articleInfo" entry gives null and leaves the grid empty.
		articleInfo = (ArticleInfo) getIntent().getExtras().getSerializable("articleInfo");
		if(articleInfo != null){
			imageList = articleInfo.getImageInfoList();
			if(imageList != null){
				loader = new AsyncImageLoader();
				adapter = new ImageGridViewAdapter();
				gridView.setAdapter(adapter);
			}
		}
	}
	
	/**
	 * 点击事件
	 */
	private void clickEvents() {
		backBtn.setOnClickListener(this);
		singleimgBtn.setOnClickListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, 
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(ImageGridActivity.this, WeiboSendActivity.class);
				Bundle bundle = new Bundle();
				// The tapped position is an index into imageList and is handed back as
				// "initIndex". setResult delivers it to whichever activity started this one for a
				// result.
				bundle.putInt("initIndex", position);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	/**
	 * 按钮事件监听
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.backBtn) {
			// Finishing the collection screen too means back leaves both screens at once, while
			// the single-image button closes only this one.
			ImageCollectionActivity.imageCollectionContext.finish();
    		this.finish();
    	} else if(v.getId() == R.id.singleimgBtn) {
    		this.finish();
    	}
	}
	
	/**
	 * 手机物理键监听
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键
			ImageCollectionActivity.imageCollectionContext.finish();
			this.finish();
		} else {
			// Only the back key is handled here; every other key keeps the default Activity
			// handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Activity即将关闭时
	 */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loader != null) {
        	loader.recycleImageCache();// 回收缓存的图片
        }
    }
    
    /**
     * 显示图片
     * @param imageIcon 图片适配载体
     * @param loading 等待
     * @param imageUrl 图片网络地址
     * @param downloadView 提示下载
     */
    private void showImage(final ImageView imageIcon, final ProgressBar loading,
			String imageUrl, final ImageView downloadView, final boolean isDownClick) {
		// A cached bitmap is returned at once. Otherwise loadBitmap returns null, and the callback
		// sets the image or the download icon when loading ends.
		Bitmap bmap = loader.loadBitmap(imageUrl, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				if (imageBitmap != null) {
					imageIcon.setImageBitmap(imageBitmap);// 设置图片
					downloadView.setVisibility(View.GONE);
				} else {
					// A toast appears only for a load the user started by tapping the download
					// icon. It tells a timeout, when a network is present, apart from having no
					// network. Automatic loads just show the icon again.
					if (isDownClick) {
						if (ConnectivityManagerUtil
								.isAccessNetwork(ImageGridActivity.this)) {
							showToast(getString(R.string.net_timeout));
						} else {
							showToast(getString(R.string.noNet));
						}
					}
					downloadView.setVisibility(View.VISIBLE);
				}
				loading.setVisibility(View.GONE);
			}
		});
        // Cache-hit path: the image returned synchronously is shown here, and the spinner and
        // download icon are hidden directly.
        if (bmap != null) {// 返回缓存中的图片
        	imageIcon.setImageBitmap(bmap);//载入缓存图片
        	loading.setVisibility(View.GONE);
        	downloadView.setVisibility(View.GONE);
        }
	}
    
    private void showToast(String value) {
		Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
	}
	
    /**
     * 图片列表适配器
     */
	class ImageGridViewAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and ignores convertView, so every row gets its own
			// views and its own listener bound to the finals below.
			View view = inFlater.inflate(R.layout.adpter_grid, null);
			final ImageView imageIcon = (ImageView) view.findViewById(R.id.imageView);
			final ProgressBar loading = (ProgressBar) view.findViewById(R.id.loading);
			final ImageView downloadView = (ImageView) view.findViewById(R.id.downloadView);
			
			ImageInfo imageInfo = imageList.get(position);
			String imageUrl = imageInfo.url;
			// A null or empty URL leaves the row as inflated, with no image and no click listener.
			if(imageUrl!= null && !imageUrl.equals("")){
				int lastPoint = imageUrl.lastIndexOf(".");
				final String thumbUrl = imageUrl.substring(0, lastPoint)+".c100x100"+imageUrl.substring(lastPoint);
				// The condition reduces to: preference true, or a cache file named by the MD5 of
				// the thumbnail URL already exists. In either case the thumbnail loads now;
				// otherwise the row waits for a tap.
				if (SettingPreference.getTextmodePreference(ImageGridActivity.this)
						|| (!SettingPreference
								.getTextmodePreference(ImageGridActivity.this) && FileUtil
								.isExistFile(Globals.FILE_PATH_CACHE_JPG
										+ MD5.toMD5(thumbUrl)))) {
					loading.setVisibility(View.VISIBLE);
					downloadView.setVisibility(View.GONE);
					showImage(imageIcon, loading, thumbUrl, downloadView, false);
				} else {
					downloadView.setVisibility(View.VISIBLE);
				}
				
				// A tap retries the same thumbnail with isDownClick true, so a failure now shows a
				// toast.
				downloadView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loading.setVisibility(View.VISIBLE);
						showImage(imageIcon, loading, thumbUrl, downloadView, true);
					}
				});
			}
			return view;
		}
	}
	
}
