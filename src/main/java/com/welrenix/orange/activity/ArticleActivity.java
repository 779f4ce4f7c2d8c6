/*
 * Shows one article at a time in two pull-to-refresh web views held by a view flipper. Pulling
 * down steps to the previous entry of the intent's item list and pulling up steps to the next one,
 * while an ad source shows a single URL. Loading runs through myHandler in a chain: getInputStream
 * fetches the article XML, getData parses it on a worker thread and caches it in articleMp,
 * setWebView builds the pull labels and asks DataCenter for the page URL, and webviewLoadUrl loads
 * that URL. Globals.mediaListPosition is the shared cursor into itemList. isWebView picks which of
 * the two views receives the next page.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.CacheManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.welrenix.orange.R;
import com.welrenix.orange.data.CallBack;
import com.welrenix.orange.data.DataCenter;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.ImageInfo;
import com.welrenix.orange.entity.archive.ArchiveList;
import com.welrenix.orange.entity.archive.ArticleInfo;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.HelpUtil;
import com.welrenix.orange.util.SettingPreference;
import com.welrenix.orange.util.xmlUtil.ArticleHandler;
import com.welrenix.orange.util.xmlUtil.MediaHandler;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;
import com.welrenix.orange.view.PullToRefreshBase;
import com.welrenix.orange.view.PullToRefreshWebView;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleActivity extends Activity {
	private PullToRefreshWebView mPullRefreshWebView;
	private PullToRefreshWebView mPullRefreshWebView2;
	private WebView webView, webView2;
	private LinearLayout layout, layout2;
	private ViewFlipper viewFlipper;
	private ImageButton  backBtn, favBtn, shareBtn;
	private RelativeLayout progress_layout;

	/**
	 * Message codes handled by myHandler; each one starts one step of the load chain or one UI
	 * change.
	 */
	private final int REFRESHCOMPLETE = 0;
	private final int SHOWDIALOG = 1;
	private final int CANCELDIALOG = 2;
	private final int HTTP_GET_ARTICLEINFO = 3;
	private final int WEBVIEWLOAD = 4;
	private final int GETHTTPIMAGE = 5;
	private final int IMGLOADING = 6;
	private final int GETINPUTSTREAM = 7;
	private final int SET_WEBVIWE = 8;

	/**
	 * True when the last pull came from the top, which means the previous article; false means the
	 * next one.
	 */
	private boolean isUpORDown = true;
	private boolean isFirest = true;
	/**
	 * True means webView gets the next page and webView2 is the view whose refresh must be
	 * completed; each refresh listener sets it to the other view.
	 */
	private boolean isWebView = true;
	private boolean isCollection = false;
	/**
	 * Set while a MoreDataTask is fetching extra items; the refresh listeners then skip
	 * REFRESHCOMPLETE because onPostExecute sends it once the list has grown.
	 */
	private boolean isGetMoreData = false;

	private String httpArticleUrl = "";
	private String InputStreamToString = null;
	private String webviewLoadUrl;
	/**
	 * Image URLs reported by the page script through pageInterface; getAllImages uses them in text
	 * mode.
	 */
	private String[] allImagesUrl;
	private String preText, nextText;
	private String from;// 来源：广告、文章等

	/**
	 * Parsed articles keyed by the item URL (or the ad URL), so stepping back to a loaded item can
	 * restore its ArticleInfo at once.
	 */
	private Map<String, ArticleInfo> articleMp;
	private DbHelper dbHepler;
	private ImageView notice_view;
	private SharedPreferences sharedPreferences;
	private AsyncImageLoader imageLoader;
	private String adUrl = "";
	private WebView webViewTemp;// 文字模式所加载的WebVIew，加载后替换其中的图片

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_article);
		// Heap tuning runs before the views and web views are created.
		VMRuntime.getRuntime().setMinimumHeapSize(5 * 1024 * 1024);
		VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
		findViews();
		initDatas();
		clickEvents();
	}

	private void findViews() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// The same layout is inflated twice without a parent so the flipper gets two identical
		// pages; they are attached in initWebView.
		layout = (LinearLayout) layoutInflater.inflate(R.layout.pull_to_loading_webview, null);
		layout2 = (LinearLayout) layoutInflater.inflate(R.layout.pull_to_loading_webview, null);
		mPullRefreshWebView = (PullToRefreshWebView) layout.findViewById(R.id.pull_refresh_webview);
		mPullRefreshWebView2 = (PullToRefreshWebView) layout2.findViewById(R.id.pull_refresh_webview);
		webView = mPullRefreshWebView.getRefreshableView();
		webView2 = mPullRefreshWebView2.getRefreshableView();
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		shareBtn = (ImageButton) findViewById(R.id.shareBtn);
		favBtn = (ImageButton) findViewById(R.id.favBtn);
		progress_layout = (RelativeLayout) findViewById(R.id.progress_layout);
		notice_view = (ImageView) findViewById(R.id.notice_view);
	}

	private void initDatas() {
		if (HelpUtil.showArticleHelp(this)) {
			notice_view.setVisibility(View.VISIBLE);
		}
		initWebView();
		dbHepler = new DbHelper(this); 
		articleHandler = new ArticleHandler(); 
		articleMp = new HashMap<String, ArticleInfo>();
		imageLoader = new AsyncImageLoader();
		// Holds one flag per share target; showShareDialog reads it to decide whether sharing can
		// go straight to the send screen.
		sharedPreferences = getSharedPreferences("weibo", Context.MODE_PRIVATE);

		Bundle bundle = getIntent().getExtras();
		// Extras are required; "ad" means a single URL, and any other value means a list of items
		// plus a position.
		from = bundle.getString("from");
		if (from != null) {
			if (from.equals("ad")) {
				Globals.mediaListPosition = 0; // 来自广告确定当前的mediaListPosition=0
				adUrl = bundle.getString("urlIntentID");
				// With an empty ad URL nothing is fetched and the page stays blank.
				if (adUrl == null || adUrl.equals(""))
					return;
			} else {
				Globals.mediaListPosition = bundle.getInt("position");
				itemList = (ArrayList<Item>) getIntent().getSerializableExtra("itemList");

				if (itemList == null)
					return;
				if (from.equals("article")) {
					// For the article source, "pubtime" is a URL prefix; loadingPreOrNext adds the
					// last item's pubtime to it to request more items.
					moreAticleStartUrl = bundle.getString("pubtime");
				}
				// Clamps the incoming position: -1 becomes 0, and a position equal to the size
				// becomes the last index, e.g. 10 of a 10-item list becomes 9.
				if (Globals.mediaListPosition == -1) {
					Globals.mediaListPosition = 0;
				} else if (Globals.mediaListPosition == itemList.size()) {
					Globals.mediaListPosition -= 1;
				}

				// A position still beyond the list (e.g. 12 of 10) stops here before any fetch.
				if (Globals.mediaListPosition > (itemList.size() - 1))
					return;

				isCollection = dbHepler.hasCollected(itemList.get(Globals.mediaListPosition).getId());

			}
			// Reached only when from is non-null; a missing source leaves the activity without
			// content.
			getInputStream();
		}
	}

	private void setFavBtnBackground() {
		if (isCollection) {
			favBtn.setBackgroundResource(R.drawable.btn_fav_selector);
		} else {
			favBtn.setBackgroundResource(R.drawable.btn_disfav_selector);
		}
	}

	/**
	 * Both views get identical settings and their own client instances, so either one can serve as
	 * the visible page.
	 */
	private void initWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView2.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());
		webView2.setWebViewClient(new MyWebViewClient());
		// 页面脚本只能调用图片地址的接口，拿不到activity本身
		webView.addJavascriptInterface(pageInterface, "add");
		webView2.addJavascriptInterface(pageInterface, "add");
		webView.getSettings().setSupportZoom(false);
		webView2.getSettings().setSupportZoom(false);
		// 不缓存网页数据
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView2.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebChromeClient(new MyChromeClient());
		webView2.setWebChromeClient(new MyChromeClient());
		// layout goes in first, so webView is the page shown at start, matching isWebView's
		// initial true.
		viewFlipper.addView(layout);
		viewFlipper.addView(layout2);
	}

	private ArticleHandler articleHandler;
	private InputStream inputStream;

	/**
	 * Picks the URL from the ad or the current item, then hands the returned stream to the
	 * handler; parsing starts only once HTTP_GET_ARTICLEINFO is processed.
	 */
	private void getInputStream() {
		httpArticleUrl = "";
		if (from.equals("ad")) {
			httpArticleUrl = adUrl;
		} else {
			Item item = itemList.get(Globals.mediaListPosition);
			if (item != null) {
				httpArticleUrl = item.getUrl();
			}
		}
		Log.d("ArticleActivity", "init item artcle Url:" + httpArticleUrl);
		DataCenter.execute(httpArticleUrl, Globals.TYPE_NORMAL, new CallBack() {
			@Override
			public void DataCallBack(InputStream mInputStream) {
				ArticleActivity.this.inputStream = mInputStream;
				myHandler.sendEmptyMessage(HTTP_GET_ARTICLEINFO);
			};
		});

	}

	// 解析网络上获取的数据
	private void getData() {
		// Parsing runs off the UI thread; on success the result is cached and SET_WEBVIWE
		// continues the chain.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean result = XmlSAXParser.excuteXmlParser(articleHandler, inputStream);
					if (result) {
						articleInfo = articleHandler.getArticleInfo();
						System.out.println("httpArticleUrl:" + httpArticleUrl);
						articleInfo.setUrl(httpArticleUrl);
						if (from.equals("ad")) {
							articleMp.put(adUrl, articleInfo);
						} else {
							// The cache key is the item at the current position when parsing
							// finishes.
							articleMp.put(itemList.get(Globals.mediaListPosition).getUrl(), articleInfo);
						}
						myHandler.sendEmptyMessage(SET_WEBVIWE);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 解析失败时同取不到数据一样提示并关闭进度
				inputStream = null;
				myHandler.sendEmptyMessage(HTTP_GET_ARTICLEINFO);
			}
		}).start();
	}

	// 加载数据
	private void setWebView() {
		// Resets the target URL so a failed second lookup reaches WEBVIEWLOAD with null and shows
		// the error toast.
		webviewLoadUrl = null;
		InputStreamToString = null;
		if (itemList != null || from.equals("ad")) {
			// Builds the pull labels: at position 0 of 5 items the top label is "previous" plus
			// the no-update text and the bottom label is "next" plus item 1's title.
			preText = getString(R.string.pre_article);
			nextText = getString(R.string.next_article);
			// Favourite state is re-read from the parsed article id, because the article can
			// differ from the item looked up in initDatas.
			isCollection = dbHepler.hasCollected(articleInfo.getId());
			setFavBtnBackground();
			if (from.equals("ad")) {
				preText += getString(R.string.no_update_time);
				nextText += getString(R.string.no_update_time);
			} else {
				if (Globals.mediaListPosition == 0) {
					preText += getString(R.string.no_update_time);
				} else {
					preText += itemList.get(Globals.mediaListPosition - 1).getTitle();
				}
				if (Globals.mediaListPosition == itemList.size() - 1) {
					if (from != null && from.equals("article")) {
						// At the last item of the article source, the bottom label offers more,
						// because pulling up there triggers MoreDataTask.
						nextText = getString(R.string.more);
					} else {
						nextText += getString(R.string.no_update_time);
					}
				} else {
					nextText += itemList.get(Globals.mediaListPosition + 1).getTitle();
				}
			}
			// A second lookup resolves the article's page URL; WEBVIEWLOAD is posted one second
			// after the callback.
			DataCenter.execute(articleInfo.getArticleUrl(), Globals.TYPE_ARTICLE, new CallBack() {
				public void DataCallBackString(String mUrl) {
					super.DataCallBackString(mUrl);
					webviewLoadUrl = mUrl;
					myHandler.sendEmptyMessageDelayed(WEBVIEWLOAD, 1000);
				};
			});
		} else {
			if (isFirest) {
				isFirest = false;
			}
		}
	}

	// 用Handler处理界面更新
	final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESHCOMPLETE:
				changeViewFlipper();
				break;
			case SHOWDIALOG:
				// Share and favourite are disabled while the progress layer is up, since
				// articleInfo may be null or stale during a load.
				ArticleActivity.this.shareBtn.setClickable(false);
				ArticleActivity.this.shareBtn.setEnabled(false);
				ArticleActivity.this.favBtn.setEnabled(false);
				ArticleActivity.this.favBtn.setClickable(false);
				progress_layout.setVisibility(View.VISIBLE);
				break;
			case CANCELDIALOG:
				ArticleActivity.this.shareBtn.setClickable(true);
				ArticleActivity.this.shareBtn.setEnabled(true);
				ArticleActivity.this.favBtn.setClickable(true);
				ArticleActivity.this.favBtn.setEnabled(true);
				progress_layout.setVisibility(View.GONE);
				break;
			case HTTP_GET_ARTICLEINFO:
				// A null stream covers both a failed fetch and a failed parse. The toast says
				// timeout when a network exists and no-network otherwise. Loading a null URL still
				// resets the pull headers and closes the progress.
				if (inputStream == null) {
					if (ConnectivityManagerUtil.isAccessNetwork(ArticleActivity.this)) {
						showToast(getString(R.string.net_timeout));
					} else {
						showToast(getString(R.string.noNet));
					}
					webviewLoadUrl = null;
					InputStreamToString = null;
					webviewLoadUrl();
					if (isFirest) {
						isFirest = false;
					}
					myHandler.sendEmptyMessage(CANCELDIALOG);
				} else {
					getData();
				}
				break;
			case WEBVIEWLOAD:
				// Even on failure webviewLoadUrl runs, so the pulled view's refresh state is
				// cleared.
				if ((webviewLoadUrl == null && InputStreamToString == null)) {
					if (ConnectivityManagerUtil.isAccessNetwork(ArticleActivity.this)) {
						showToast(getString(R.string.net_timeout));
					} else {
						showToast(getString(R.string.noNet));
					}
					myHandler.sendEmptyMessage(CANCELDIALOG);
				}
				webviewLoadUrl();
				break;
			case GETHTTPIMAGE:
				getAllImages();
				break;
			case IMGLOADING:
				// Runs after getAllImages has posted every replacement script.
				webViewTemp.loadUrl("javascript:imgLoading()");
				break;

			case GETINPUTSTREAM:
				getInputStream();
				break;
			case SET_WEBVIWE:
				setWebView();
				break;
			}
		}
	};

	/**
	 * Loads into the view chosen by isWebView, completes the refresh on the other, pulled view,
	 * and clears that view so the hidden page drops the old article. Network images are unblocked
	 * for this load and blocked again in onPageFinished.
	 */
	private void webviewLoadUrl() {
		if (isWebView) {
			webView.getSettings().setBlockNetworkImage(false);
			webView.loadUrl(webviewLoadUrl);
			mPullRefreshWebView.setTitleText(preText, nextText);
			mPullRefreshWebView2.onRefreshComplete();
			webView2.clearCache(true);
			webView2.clearHistory();
			webView2.clearView();
		} else {
			webView2.getSettings().setBlockNetworkImage(false);
			webView2.loadUrl(webviewLoadUrl);
			mPullRefreshWebView2.setTitleText(preText, nextText);
			mPullRefreshWebView.onRefreshComplete();
			webView.clearCache(true);
			webView.clearHistory();
			webView.clearView();
		}
	}

	/**
	 * 按钮监听及触摸监听
	 */

	private void clickEvents() {

		mPullRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(boolean isReversed) {
				// Pulling on webView routes the next page to webView2, which the flipper will
				// show.
				isUpORDown = isReversed;
				isWebView = false; //是哪个webview在刷新
				// Refresh ends without paging for an ad, for a pull-down at position 0, or for a
				// pull-up at the last item unless the source is "article"; e.g. position 4 of 5
				// from another source stops here.
				if (from.equals("ad")
						|| (isUpORDown && Globals.mediaListPosition == 0)
						|| (!isUpORDown && !from.equals("article") && Globals.mediaListPosition >= itemList.size() - 1)) {
					mPullRefreshWebView.onRefreshComplete();
					return;
				}
				loadingPreOrNext();
				if (isGetMoreData)
					return;
				myHandler.sendEmptyMessage(REFRESHCOMPLETE);
			}
		});

		mPullRefreshWebView2.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(boolean isReversed) {

				isUpORDown = isReversed;
				isWebView = true; //是哪个webview在刷新
				if (from.equals("ad")
						|| (isUpORDown && Globals.mediaListPosition == 0)
						|| (!isUpORDown && !from.equals("article") && Globals.mediaListPosition >= itemList.size() - 1)) {
					mPullRefreshWebView2.onRefreshComplete();
					return;
				}
				loadingPreOrNext();
				if (isGetMoreData)
					return;
				myHandler.sendEmptyMessage(REFRESHCOMPLETE);
			}
		});

		//返回键
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		//进度窗口，拦截点击
		progress_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		//收藏
		favBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored state and icon change only when the database call reports success;
				// otherwise a failure toast is shown.
				if (articleInfo != null) {
					if (isCollection) {
						boolean result = dbHepler.deletedCollection(articleInfo.getId());
						if (result) {
							showToast(getString(R.string.delfavor));
							isCollection = false;
							setFavBtnBackground();
						} else {
							showToast(getString(R.string.favorfail));
						}
					} else {
						boolean result = dbHepler.addCollection(articleInfo);
						if (result) {
							showToast(getString(R.string.favorsuccess));
							isCollection = true;
							setFavBtnBackground();
						} else {
							showToast(getString(R.string.favorfail));
						}
					}
				}
			}
		});

		//分享
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showShareDialog();
			}
		});

		//说明图片
		notice_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notice_view.setVisibility(View.GONE);
			}
		});

	}

	private ArticleInfo articleInfo;
	private String moreAticleStartUrl;
	private ArrayList<Item> itemList;
	private MediaHandler mediaHandler;

	/**
	 * Clears articleInfo so share and favourite do nothing until an article is available again,
	 * then moves the shared position one step.
	 */
	private void loadingPreOrNext() {
		articleInfo = null;
		if (isUpORDown) { //如果你往下拉
			Globals.mediaListPosition--;
		} else {
			Globals.mediaListPosition++;
		}

		// Stepping one past the end asks for more items, e.g. with 10 items position 10 uses item
		// 9's pubtime after the prefix.
		if (Globals.mediaListPosition == itemList.size()) {
			isGetMoreData = true;
			MoreDataTask task = new MoreDataTask();
			String url = moreAticleStartUrl + itemList.get(Globals.mediaListPosition - 1).getPubtime();
			task.execute(url);
		} else if (Globals.mediaListPosition < 0 || Globals.mediaListPosition >= itemList.size()) {
			return;
		} else {
			isGetMoreData = false;
			String url = itemList.get(Globals.mediaListPosition).getUrl();
			// Reuses a cached parse so share and favourite work before the reload finishes.
			if (articleMp.containsKey(url)) {
				articleInfo = articleMp.get(url);
			}
		}
	}

	// 换页
	private void changeViewFlipper() {
		// The animation follows the pull direction; with two children, showPrevious and showNext
		// both bring the other page forward.
		if (isUpORDown) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_down_out));
			viewFlipper.showPrevious();
		} else {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
			viewFlipper.showNext();
		}
		// Both messages are queued in order, so the progress layer is up before the fetch for the
		// new position starts.
		myHandler.sendEmptyMessage(SHOWDIALOG);
		myHandler.sendEmptyMessage(GETINPUTSTREAM);
	}

	//显示分享窗口
	private void showShareDialog() {
		if (articleInfo != null) {
			// An isfavorite value of "0" blocks all sharing for this article.
			String isFav = articleInfo.getIsfavorite();
			if (isFav != null && isFav.equals("0")) {
				showToast(getString(R.string.sorry_article_cannot_share));
			} else {
				new AlertDialog.Builder(ArticleActivity.this).setTitle(getString(R.string.share))
						.setItems(
								new String[] { getString(R.string.setting_share), getString(R.string.forwardtosina),
										getString(R.string.forwardtoqq) }, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int item) {
										dialog.dismiss();
										if (item == 0) {
											Intent sendIntent = new Intent(Intent.ACTION_SEND);
											sendIntent.setType("text/plain");
											// Plain-text share: bracketed title plus a fixed text,
											// then the source as a tag for feed articles or a site
											// link otherwise.
											String content = "【" + articleInfo.getTitle() + "】"
													+ getString(R.string.add_information);
											String rssid = articleInfo.getRssid();
											if (rssid != null && rssid.length() > 0) {
												content += "#" + articleInfo.getSource() + "#";
											} else {
												content += "http://www.newsreader.example/";
											}
											sendIntent.putExtra(Intent.EXTRA_TEXT, content);
											sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
											startActivity(Intent.createChooser(sendIntent, (getString(R.string.share))));
										} else if (item == 1 || item == 2) {
											// The other two choices need a network connection and
											// use the stored flag for that target.
											if (!ConnectivityManagerUtil.isAccessNetwork(ArticleActivity.this)) {
												showToast(getString(R.string.noNet));
											} else {
												String accessTokenType;
												if (item == 1) {
													accessTokenType = "sina";
												} else {
													accessTokenType = "qq";
												}
												String accessToken = sharedPreferences.getString(accessTokenType, "");
												//判断是不是授权了
												if (accessToken.equals("ok")) {
													Globals.k_weibo_type = accessTokenType;
													transToWeibo();
												} else {
													DbHelper dbHelper = new DbHelper(ArticleActivity.this);
													//判断是不是超过了上限
													if (dbHelper.getCount() > Globals.CHANNELCOUNT) {
														Toast.makeText(
																ArticleActivity.this,
																getString(R.string.cannot_add_again),
																Toast.LENGTH_SHORT)
																.show();
													} else {
														Intent intent = new Intent(ArticleActivity.this,
																WebViewActivity.class);
														String weiboUrl = item == 1 ? getString(R.string.sinaUrl)
																: getString(R.string.qqUrl);
														intent.putExtra("url", weiboUrl + Globals.sid);
														startActivity(intent);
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
	 * Builds the send screen extras: feed articles pass the rss id and source, others the archive
	 * id and the site link. The first image's t400 URL is passed, or null when there is no image.
	 */
	private void transToWeibo() {
		Intent intent = new Intent();
		if (articleInfo != null) {
			String rssid = articleInfo.getRssid();
			if (rssid != null && rssid.length() > 0) {
				intent.putExtra("from", "rss");
				intent.putExtra("id", rssid);
				intent.putExtra("source", articleInfo.getSource());
			} else {
				intent.putExtra("from", "archive");
				intent.putExtra("id", articleInfo.getId());
				intent.putExtra("source", "http://www.newsreader.example/");
			}
			intent.putExtra("cid", articleInfo.getCid());
		}
		List<ImageInfo> imagelist = articleInfo.getImageInfoList();
		String imageUrl = null;
		if (imagelist != null && imagelist.size() > 0) {
			imageUrl = imagelist.get(0).t400;
		}
		intent.putExtra("url", imageUrl);
		intent.putExtra("typename", articleInfo.getTypeName());
		intent.putExtra("description", articleInfo.getTitle());
		intent.setClass(ArticleActivity.this, WeiboSendActivity.class);
		startActivity(intent);
	}

	//获取网页上的图片，以供改变为文字模式下设置图片
	public void getAllImages() {
		new Thread(new Runnable() {
			public void run() {
				if (allImagesUrl != null) {
					for (int i = 0; i < allImagesUrl.length; i++) {
						String imgUrl = allImagesUrl[i];
						if (imgUrl != null) {
							//通过imgUrl得到本地地址getImageToSd
							String LoaclUrl = imageLoader.getImageToSd(imgUrl);
							if (LoaclUrl != null) {
								//调用webview中的javascript并加载本地地址，WebView只在界面线程上调用
								final String script = "javascript:setImageUrl('" + imgUrl + "','" + LoaclUrl + "')";
								myHandler.post(new Runnable() {
									public void run() {
										webViewTemp.loadUrl(script);
									}
								});
							}
						}
					}
				}
				//调用页面的imgLoading()
				myHandler.sendEmptyMessage(IMGLOADING);
			}
		}).start();
	}

	// 由网页的javascript调用，保存页面中的图片地址
	public void getAllImageUrl(String[] images) {
		// A null array from the page keeps the previous list.
		if (images != null) {
			allImagesUrl = images;
		}
	}

	// 交给页面脚本的接口，只有getAllImageUrl
	private final Object pageInterface = new Object() {
		// Only annotated methods are visible to page script on newer platform versions.
		@JavascriptInterface
		public void getAllImageUrl(String[] images) {
			ArticleActivity.this.getAllImageUrl(images);
		}
	};

	/**
	 * 加载网页，获取图片路径后加载
	 */
	class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Network images stay blocked after load, so later image fetches go through the local
			// replacements.
			view.getSettings().setBlockNetworkImage(true);
			// The finished view becomes the target of the image scripts and IMGLOADING.
			webViewTemp = view;
			// 如果是文字模式，每一次所加载的图片需要替换成本地
			if (SettingPreference.getTextmodePreference(ArticleActivity.this)) {
				myHandler.sendEmptyMessage(GETHTTPIMAGE);
			}
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Custom page links: the text after the last '=' becomes the link URL or the gallery
			// index; the gallery also receives the current articleInfo.
			if (url.indexOf("add://global?exec=minisite&url") != -1) {
				Intent intent = new Intent();
				intent.putExtra("linkurl", url.substring(url.lastIndexOf("=") + 1));
				intent.setClass(ArticleActivity.this, LinkWebViewActivity.class);
				startActivity(intent);
				return true;
			} else if (url.indexOf("add://page?exec=gallery&index=") != -1) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				int index = Integer.parseInt(url.substring(url.lastIndexOf("=") + 1));
				bundle.putInt("index", index);
				bundle.putSerializable("articleInfo", articleInfo);
				intent.putExtras(bundle);
				intent.putExtra("from", "AriticActivity");
				intent.setClass(ArticleActivity.this, ImageCollectionActivity.class);
				startActivity(intent);
				return true;
			} else {
				// False lets the WebView load any other URL itself.
				return false;
			}
		}
	}

	class MyChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Below 100 the page's changestyle is called with the saved font size on every
			// progress step. At 100 the progress closes and the item URL is marked read once.
			if (newProgress == 100) {

				myHandler.sendEmptyMessage(CANCELDIALOG);
				if (from.equals("ad")) {
					dbHepler.isRead(adUrl);
				} else {
					if (itemList != null && (Globals.mediaListPosition < itemList.size())) {
						String url = itemList.get(Globals.mediaListPosition).getUrl();
						boolean isRead = dbHepler.isRead(url);
						if (!isRead) {
							dbHepler.insertToRead(url);
						}
					}
				}

			} else {
				view.loadUrl("javascript:changestyle(" + SettingPreference.getFontSizePreference(ArticleActivity.this)
						+ ")");
			}
		}
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}


	@Override
	protected void onDestroy() {
		// The list, possibly grown by MoreDataTask, is handed back through Globals before it is
		// cleared.
		Globals.itemList = itemList;
		// Removes the WebView cache files and databases so no page data outlives the activity.
		File file = CacheManager.getCacheFileBaseDir();
		if (file != null && file.exists() && file.isDirectory()) {
			for (File item : file.listFiles()) {
				item.delete();
			}
			file.delete();
		}

		deleteDatabase("webview.db");
		deleteDatabase("webviewCache.db");

		super.onDestroy();
		itemList = null;
	}

	@Override
	public boolean onKeyDown(int keyCOde, KeyEvent event) {
		if (event.getAction() == 4) {
			finish();
		}
		return super.onKeyDown(keyCOde, event);
	}

	/**
	 * Fetches the next batch of items when paging past the end of the list.
	 */
	class MoreDataTask extends AsyncTask<String, Integer, ArrayList<Item>> {

		@Override
		protected ArrayList<Item> doInBackground(String... params) {
			InputStream stream;
			ArrayList<Item> mList = new ArrayList<Item>();
			try {
				if (mediaHandler == null) {
					mediaHandler = new MediaHandler();
				}

				stream = HttpUtil.doGetRequestStream(params[0]);
				// A null stream goes through the same no-data path as a failed article fetch, and
				// null is returned.
				if (stream == null) {
					inputStream = null;
					myHandler.sendEmptyMessage(HTTP_GET_ARTICLEINFO);
					mList = null;
				} else {
					XmlSAXParser.excuteXmlParser(mediaHandler, stream);
					ArchiveList newList = mediaHandler.getArchiveList();
					for (int i = 0; i < newList.getAlItem().size(); i++) {
						mList.add(newList.getAlItem().get(i));
					}
				}
			} catch (Exception e) {
				// After an exception the list gathered so far, possibly empty, is returned.
				e.printStackTrace();
			}
			return mList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(ArrayList<Item> result) {
			super.onPostExecute(result);
			// No new items: undo the step (e.g. 10 back to 9), rebuild the labels with the
			// no-update text, and complete the refresh on the pulled view. isWebView true means
			// webView2 was pulled.
			if (result == null || result.size() == 0) {
				Globals.mediaListPosition -= 1;
				String preText;
				if (Globals.mediaListPosition > 0 && itemList.get(Globals.mediaListPosition - 1) != null)
					preText = getString(R.string.pre_article) + itemList.get(Globals.mediaListPosition - 1).getTitle();
				else
					preText = getString(R.string.pre_article);
				String nextText = getString(R.string.next_article) + getString(R.string.no_update_time);

				if (isWebView) {
					mPullRefreshWebView2.setTitleText(preText, nextText);
					mPullRefreshWebView2.onRefreshComplete();
				} else {
					mPullRefreshWebView.setTitleText(preText, nextText);
					mPullRefreshWebView.onRefreshComplete();
				}
			} else {
				// New items are appended, and REFRESHCOMPLETE flips the page and fetches the
				// article at the new position.
				for (int i = 0; i < result.size(); i++) {
					itemList.add(result.get(i));
				}
				myHandler.sendEmptyMessage(REFRESHCOMPLETE);
			}
		}
	}

	/**
	 * Reads 4096-byte chunks and decodes each chunk on its own with the platform default charset,
	 * then logs the total length.
	 */
	public static String  inputString2String(InputStream in) throws IOException {
		StringBuffer out = new StringBuffer();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {

			out.append(new String(b, 0, n));
		}
		Log.d("String 的长度", "长度" + new Integer(out.length()).toString());
		return out.toString();
	}

	

}
