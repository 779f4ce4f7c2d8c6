/*
 * Shows one weibo post passed in through the intent extra "weibodetail": a header view holds the
 * author, time, text and image, plus the original post when it is a retweet, and a list of
 * comments sits below it. Setup runs findViews, initDatas and clickEvents in that order, and
 * initDatas fills the header and attaches the adapter over the shared weiboCommentList. Comments
 * load only on demand: the header button sends GET_HTTP_INPUT to myHandler, a worker thread
 * fetches a stream into inputStream_commentlist, HTTP_GET_WEIBO_COMMENT_LIST starts parsing, and
 * SETNOTIFYDATASETCHANGED refreshes the list. Scrolling to the end while the footer is attached
 * runs MoreDataTask, which pages on from the last comment's pubtime.
 */
package com.welrenix.orange.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.adapter.WeiboCommentAdapter;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.entity.weibo.Retwee;
import com.welrenix.orange.entity.weibo.WeiboCommentListItem;
import com.welrenix.orange.entity.weibo.WeiboCount;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.net.HttpUtil;
import com.welrenix.orange.util.AsyncCommentLoader;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.DateParseUtil;
import com.welrenix.orange.util.SettingPreference;
import com.welrenix.orange.util.xmlUtil.WeiboCommentListHandler;
import com.welrenix.orange.util.xmlUtil.XmlSAXParser;
import com.welrenix.orange.view.LoadingMore;
import com.welrenix.orange.view.WeiboDetailView;

import dalvik.system.VMRuntime;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 文化会客厅微博详情界面
 */

public class WeiboDetailActivity extends Activity {
    private ImageButton backBtn, btn_comment, btn_retweet;
    private WeiboDetailView headerView;
    private ListView listView;

    /**
     * The post being shown; read once from the intent and used by every later request and by the
     * comment and forward screens.
     */
    private Item item;
    private String wbType, sid;
    private LoadingMore loadingMore;
    private AsyncImageLoader loader;
    private WeiboCommentAdapter adapter;
    /**
     * Post ids whose comment and forward counts getHttpCount requests: the retweeted post's id
     * first when there is one, then the post's own id.
     */
    private List<String> wbidlist;
    private AsyncCommentLoader countLoader;
    private WeiboCommentListHandler commentHandler;

    /**
     * Backing list of the adapter; changed on the UI thread, by the runnable posted in
     * getCommentList and by MoreDataTask.onPostExecute.
     */
    private List<WeiboCommentListItem> weiboCommentList;

    /**
     * Read from the settings; when true, images start loading as soon as the header is built.
     */
    private boolean textMode;
    /**
     * Set by onRestart so the next parsed first page replaces the held comments instead of being
     * appended.
     */
    private boolean isRestart = false;
    /**
     * Starts equal to textMode and becomes true once an image load has started; while false, a tap
     * on the image loads it, and afterwards a tap opens ImageCollectionActivity.
     */
    private boolean isImageIntent;

    /**
     * Guards the one-time divider change and footer addition in SETNOTIFYDATASETCHANGED.
     */
    private boolean isFirestLoadMore = true;
    /**
     * True while MoreDataTask runs, so onScroll does not start a second page request.
     */
    private boolean isLoading;
    /**
     * Tracks whether loadingMore is attached as the list footer; onScroll pages only while it is.
     */
    private boolean isFooterExist;

    /**
     * Written by the worker thread in getInputStream and read after HTTP_GET_WEIBO_COMMENT_LIST
     * arrives; null means the request failed.
     */
    private InputStream inputStream_commentlist;
    /**
     * Message codes handled by myHandler.
     */
    private final int GET_HTTP_INPUT = 0x1, SETNOTIFYDATASETCHANGED = 0x4,
            HTTP_GET_WEIBO_COMMENT_LIST = 0x6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or requesting the window feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_weibo_detail);
        // 增大虚拟机内存
        VMRuntime.getRuntime().setMinimumHeapSize(3145728);
        VMRuntime.getRuntime().setTargetHeapUtilization(0.75f);
        // findViews must run first because initDatas and clickEvents use its views; clickEvents
        // also needs headerView, which initDatas creates.
        findViews();
        initDatas();
        clickEvents();
    }

    private void findViews() {
        btn_comment = (ImageButton) findViewById(R.id.btn_comment);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        btn_retweet = (ImageButton) findViewById(R.id.btn_retweet);
        listView = (ListView) findViewById(R.id.listView);
    }

    private void initDatas() {
        sid = Globals.sid;// 从全局变量中获取
        wbidlist = new ArrayList<String>();// 评论转发数的quene。
        loadingMore = new LoadingMore(this);// 上拉加载
        headerView = new WeiboDetailView(this, null);// 头
        commentHandler = new WeiboCommentListHandler();
        wbType = Globals.k_weibo_type;
        loader = new AsyncImageLoader();// 异步加载图片的loader
        countLoader = new AsyncCommentLoader();// 获取评论及转发数量
        weiboCommentList = new ArrayList<WeiboCommentListItem>();// 评论list

        item = (Item) getIntent().getSerializableExtra("weibodetail");// 获取传进来的微博实体类
        textMode = SettingPreference.getTextmodePreference(this);
        isImageIntent = textMode;

        // Filled before the header is attached; this also fills wbidlist and starts the count
        // requests.
        setWeiboDetail();

        // The header is added before setAdapter; on older platform versions adding a header after
        // the adapter is set throws.
        listView.addHeaderView(headerView);
        listView.setDivider(null);

        // With the header in place, list position 0 is the header and comments start at position
        // 1, which setSelection(1) in myHandler relies on.
        adapter = new WeiboCommentAdapter(this, weiboCommentList, loader);
        listView.setAdapter(adapter);
    }

    @SuppressWarnings("static-access")
    private void setWeiboDetail() {
        // Default icon stays until the avatar arrives; a bitmap returned at once is set below,
        // otherwise the callback may set it later.
        headerView.setIv_head(BitmapFactory.decodeResource(getResources(), R.drawable.default_weibo_icon));
        if (item.getIcon() != null && !(item.getIcon().equals(""))) {
            Bitmap bitmap = loader.loadBitmap(item.getIcon(), new AsyncImageLoader.ImageCallback() {
                @Override
                public void imageLoaded(Bitmap bit, String url) {
                    if (bit != null) {
                        headerView.setIv_head(bit);
                    }
                }
            });

            if (bitmap != null) {
                headerView.setIv_head(bitmap);
            }
        }

        headerView.setTv_nickname(item.getWriter());

        // Pubtime is in seconds and getTimeText takes milliseconds, e.g. 1400000000 becomes
        // 1400000000000; a missing or non-numeric value is ignored and the time stays unset.
        try {
            long tmpTime = Long.parseLong(item.getPubtime());
            tmpTime = tmpTime * 1000;
            headerView.setTv_time(DateParseUtil.getTimeText(tmpTime));
        } catch (Exception e) {
        }

        // The text before the last full-width parenthesis and the part from it on are joined with
        // a space, e.g. "Hello（share）" shows as "Hello （share）"; text without one is shown as is,
        // and an empty description falls back to the title.
        if (!item.getDescription().equals("")) {
            String tempDescrString = item.getDescription();
            int num = tempDescrString.lastIndexOf("（");
            if (num < 0) {
                headerView.setTv_detail(item.getDescription());
            } else {
                String tempShareString = tempDescrString.substring(tempDescrString.lastIndexOf("（"));
                String tempNoShareString = tempDescrString.substring(0, num);

                headerView.setTv_detail(tempNoShareString + " " + tempShareString);
            }
        } else {
            headerView.setTv_detail(item.getTitle());
        }

        Retwee retweet = item.getRetwee();
        // The post's own image URL is used in both branches; for a retweet it goes into the
        // second, embedded image area.
        String imageUrl = item.getImageInfo().t200;
        if (retweet != null) {// 转发
            // Added before the post's own id, so the retweet's counts are requested first.
            wbidlist.add(retweet.getId());
            headerView.hideLayout_image();
            headerView.hideLayout_image2();
            headerView.hideLoadbar2();

            // 获取原微博的内容
            String tempTextString = retweet.getText();
            // Same split as the description above, prefixed with "@" and the original author's
            // name.
            int num = tempTextString.lastIndexOf("（");// 全角括号
            if (num < 0) {
                headerView.setTv_detail2("@" + retweet.getUsername() + "：" + retweet.getText());
            } else {
                String tempShareString = tempTextString.substring(tempTextString.lastIndexOf("（"));
                String tempNoShareString = tempTextString.substring(0, num);
                headerView.setTv_detail2("@" + retweet.getUsername() + "：" + tempNoShareString + " " + tempShareString);
            }

            if (imageUrl != null && !(imageUrl.equals(""))) {
                headerView.showLayout_image2();
                imageView(headerView.getIv_image2(), headerView.getLoadbar2(), imageUrl, item.getImageInfo().t200);
            }
            headerView.setTv_replay2(retweet.getComment());
            headerView.setTv_share2(retweet.getForward());

        } else {
            headerView.hideLayout_image();
            headerView.hideLoadbar();
            headerView.hideShare_layout();

            if (imageUrl != null && !(imageUrl.equals(""))) {
                headerView.showLayout_image();
                imageView(headerView.getIv_image(), headerView.getLoadbar(), imageUrl, item.getImageInfo().t200);
            }
        }

        wbidlist.add(item.getId());
        headerView.setTv_replay(item.getComment());// 评论数
        headerView.setTv_share(item.getForward());// 转发数
        headerView.setTv_count(item.getComment());// 评论数

        // A positive comment count shows the expand layout so the user can load the comments;
        // otherwise it is hidden.
        if (Integer.parseInt(String.valueOf(item.getComment())) > 0) {
            headerView.showCommentlist_layout();
        } else {
            headerView.hideCommentlist_layout();
        }

        // Counts from the item may be out of date, so fresh ones are fetched for each id in
        // wbidlist.
        getHttpCount();
    }

    /**
     * Sets the placeholder, loads at once when textMode is on, and wires a tap that either starts
     * the load or, once a load has started, opens the full image screen with bigImageUrl.
     */
    private void imageView(final ImageView imageView, final ProgressBar bar, final String imageUrl,
            final String bigImageUrl) {
        // 设置默认的等待图片
        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_detail_img));
        if (textMode) {
            bar.setVisibility(View.VISIBLE);
            setImageBitmap(imageView, bar, imageUrl);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!isImageIntent) {
                    bar.setVisibility(View.VISIBLE);
                    setImageBitmap(imageView, bar, imageUrl);
                } else {
                    Intent intent = new Intent(WeiboDetailActivity.this, ImageCollectionActivity.class);
                    intent.putExtra("from", "weibo");
                    intent.putExtra("imageUrl", bigImageUrl);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The progress bar shows until a bitmap arrives; a bitmap returned directly is set and the bar
     * hidden here, otherwise the callback does it, hiding the bar even when the load gives null.
     */
    private void setImageBitmap(final ImageView imageView, final ProgressBar bar, String imageUrl) {
        Bitmap bitmap = loader.loadBitmap(imageUrl, new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Bitmap bit, String url) {
                if (bit != null) {
                    imageView.setImageBitmap(bit);
                }
                bar.setVisibility(View.GONE);
            }
        });

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            bar.setVisibility(View.GONE);
        }

        // Marks that a load has started, so the next tap on any image opens
        // ImageCollectionActivity instead of loading again.
        isImageIntent = true;
    }

    // 获取评论与转发数
    private void getHttpCount() {
        // The post's own id updates the main counts and the other id, the retweeted post, updates
        // the second counts; a callback with null counts leaves the shown values unchanged.
        for (int i = 0; i < wbidlist.size(); i++) {
            // 得到评论数
            if ((wbidlist.get(i)).equals(item.getId())) {
                countLoader.loadWeiboCount_comment(
                        Globals.k_url_weiboCounts + "?sid=" + sid + "&wbid=" + item.getId() + "&type=" + wbType,
                        new AsyncCommentLoader.WeiboCountCallBack() {
                            @Override
                            public void weiboCountLoaded(WeiboCount wbCount, String url) {
                                if (wbCount != null) {

                                    headerView.setTv_replay(wbCount.getComments());
                                    headerView.setTv_share(wbCount.getRetweet());
                                    headerView.setTv_count(wbCount.getComments());
                                }
                            }
                        });
            } else {

                countLoader.loadWeiboCount_comment(
                        Globals.k_url_weiboCounts + "?sid=" + sid + "&wbid=" + wbidlist.get(i) + "&type=" + wbType,
                        new AsyncCommentLoader.WeiboCountCallBack() {
                            @Override
                            public void weiboCountLoaded(WeiboCount wbCount, String url) {
                                if (wbCount != null) {
                                    headerView.setTv_replay2(wbCount.getComments());
                                    headerView.setTv_share2(wbCount.getRetweet());
                                }
                            }
                        });
            }

        }
    }

    private void clickEvents() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                WeiboDetailActivity.this.finish();
            }
        });

        btn_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The comment screen always gets this post's own text and id; see setIntentData.
                startIntent("comment");
            }
        });

        btn_retweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startIntent("forward");
            }
        });

        // listView中的按钮，展开内容
        headerView.btn_content_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The visible load bar doubles as an in-progress flag, so repeated taps send only
                // one request.
                if (!headerView.isShowLoadbarCount()) {
                    headerView.showLoadbarCount();
                    myHandler.sendEmptyMessage(GET_HTTP_INPUT);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pages only while no request runs and the footer is attached. When the last item
                // is visible, the next page starts after the pubtime of the last held comment,
                // e.g. a last pubtime of 1400000000 gives start=1400000000.
                if (!isLoading && isFooterExist) {
                    if (totalItemCount == 0) {
                        listView.removeFooterView(loadingMore);
                        isFooterExist = false;
                    } else if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount != 0)) {
                        if (weiboCommentList.size() > 0) {
                            if (ConnectivityManagerUtil.isAccessNetwork(WeiboDetailActivity.this)) {
                                MoreDataTask task = new MoreDataTask();
                                String url = Globals.k_url_weiboCommentList + "?sid=" + Globals.sid + "&type="
                                        + wbType + "&wbid=" + item.getId() + "&start="
                                        + weiboCommentList.get(weiboCommentList.size() - 1).getPubtime();
                                task.execute(url);
                            } else {
                                // Without network the footer is removed, so paging stops until
                                // onRestart adds it back.
                                listView.removeFooterView(loadingMore);
                                isFooterExist = false;
                                showToast(getString(R.string.noNet));
                            }
                        } else {
                            // With no comments held there is no start value for a next page.
                            listView.removeFooterView(loadingMore);
                            isFooterExist = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs the blocking request off the UI thread, stores the result in inputStream_commentlist,
     * then hands control back through myHandler so the result is handled on the UI thread.
     */
    private void getInputStream() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                inputStream_commentlist = HttpUtil.doGetRequestStream(Globals.k_url_weiboCommentList + "?sid=" + sid
                        + "&type=" + wbType + "&wbid=" + item.getId());
                myHandler.sendEmptyMessage(HTTP_GET_WEIBO_COMMENT_LIST);
            }
        }).start();
    }

    /**
     * Parsing runs on a worker thread. The adapter's list is changed on the UI thread, and the
     * adapter is refreshed through the handler message sent afterwards.
     */
    private void getCommentList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XmlSAXParser.excuteXmlParser(commentHandler, inputStream_commentlist);
                    final ArrayList<WeiboCommentListItem> commentList = commentHandler.getWeiboCommentList();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After onRestart the held comments are replaced by this page;
                            // otherwise the page is appended.
                            if (isRestart) {
                                weiboCommentList.clear();
                                isRestart = false;
                            }
                            System.out.println("yuansize::" + commentList.size() + weiboCommentList.size());
                            int size = commentList.size();
                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    weiboCommentList.add(commentList.get(i));
                                }
                            }
                            // The refresh is queued, so it runs after the list has been changed.
                            myHandler.sendEmptyMessage(SETNOTIFYDATASETCHANGED);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Opens the comment or forward screen; value is "comment" or "forward" and is passed on as the
     * comment_forward extra.
     */
    private void startIntent(String value) {
        Intent intent = new Intent(this, WeiboCommentOrForwardActivity.class);
        setIntentData(intent, value);
        startActivity(intent);
    }

    private void setIntentData(Intent intent, String param) {
        String content;
        String wb_name;
        String wbid;
        intent.putExtra("comment_forward", param);
        // Forwarding a retweet forwards the original post, with its text, author and id; a
        // comment, or any action on a plain post, uses this post's own fields.
        if (item.getRetwee() != null && param.equals("forward")) {
            content = item.getRetwee().getText();
            wb_name = item.getRetwee().getUsername();
            wbid = item.getRetwee().getId();
        } else {
            content = item.getDescription();
            wb_name = item.getWriter();
            wbid = item.getId();
        }
        intent.putExtra("content", content);
        intent.putExtra("username", wb_name);
        intent.putExtra("wbid", wbid);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (headerView != null) {
            getHttpCount();
            // True means the expand layout still shows, so comments were never loaded and there is
            // nothing to reload.
            boolean isShow = headerView.isShowCommentlist_layout();
            if (!isFooterExist) {
                if (!isShow) {
                    // The footer comes back only if 20 or more comments are held, matching the
                    // rule in SETNOTIFYDATASETCHANGED.
                    if (weiboCommentList.size() >= 20) {
                        listView.addFooterView(loadingMore);
                        isFooterExist = true;
                    }
                }
            }
            if (!isShow) {
                isRestart = true;
                myHandler.sendEmptyMessage(GET_HTTP_INPUT);
            }
        }

    }

    private void showToast(String msg) {
        Toast.makeText(WeiboDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Created on the main thread with no looper argument, so it handles messages there; all three
     * steps of the comment load and every list refresh pass through it.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_HTTP_INPUT:
                    getInputStream();
                    break;
                case SETNOTIFYDATASETCHANGED:
                    int count = weiboCommentList.size();
                    if (count > 0) {
                        // The divider switches on with the first non-empty refresh.
                        if (isFirestLoadMore) {
                            listView.setDivider(getResources().getDrawable(R.drawable.weibo_line));
                            // The footer is added at most once, on the first refresh that has a full
                            // page of 20 comments or more. isFirestLoadMore stops it being added
                            // again by later refreshes.
                            if (count >= 20) {
                                isFirestLoadMore = false;
                                listView.addFooterView(loadingMore);
                                isFooterExist = true;
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // A visible load bar means this refresh came from the expand button, so the
                    // list scrolls to the first comment at position 1, just below the header.
                    if (headerView.isShowLoadbarCount()) {
                        headerView.hideLoadbarCount();
                        listView.setSelection(1);
                    }
                    // Hidden after every refresh; onRestart reads the hidden layout as comments
                    // having been loaded.
                    headerView.hideCommentlist_layout();
                    break;
                case HTTP_GET_WEIBO_COMMENT_LIST:
                    // For a null stream the toast tells no network apart from a failed request,
                    // and the load bar is hidden so the button can be tapped again.
                    if (inputStream_commentlist == null) {
                        if (ConnectivityManagerUtil.isAccessNetwork(WeiboDetailActivity.this)) {
                            showToast(getString(R.string.net_timeout));
                        } else {
                            showToast(getString(R.string.noNet));
                        }
                        headerView.hideLoadbarCount();
                        adapter.notifyDataSetChanged();
                    } else {
                        getCommentList();
                    }
                    break;
            }
        }
    };

    /**
     * Fetches and parses the next page off the UI thread with a new handler, leaving the shared
     * commentHandler untouched; results are appended on the UI thread in onPostExecute.
     */
    class MoreDataTask extends AsyncTask<String, Integer, List<WeiboCommentListItem>> {
        @Override
        protected List<WeiboCommentListItem> doInBackground(String... params) {
            InputStream inputStream = HttpUtil.doGetRequestStream(params[0]);
            WeiboCommentListHandler n_commentHandler = new WeiboCommentListHandler();

            // A failed parse gives a null list. onPostExecute treats that null as a timeout.
            boolean isSuccess = XmlSAXParser.excuteXmlParser(n_commentHandler, inputStream);
            return isSuccess ? n_commentHandler.getWeiboCommentList() : null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work starts, so onScroll calls during the
            // request are ignored.
            isLoading = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<WeiboCommentListItem> result) {
            super.onPostExecute(result);
            try {
                if (result != null) {
                    int count = result.size();
                    // A page with fewer than 20 comments is taken as the last, e.g. 7 results
                    // remove the footer and still append those 7.
                    if (count < 20) {
                        listView.removeFooterView(loadingMore);
                        isFooterExist = false;
                        showToast(getString(R.string.no_data));
                    }
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            weiboCommentList.add(result.get(i));
                        }
                        myHandler.sendEmptyMessage(SETNOTIFYDATASETCHANGED);
                    }
                } else {
                    // The footer stays after a failed request, and the list scrolls to the top, so
                    // reaching the end again retries.
                    showToast(getString(R.string.net_timeout));
                    listView.setSelection(0);
                }
                isLoading = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loader != null) {
            loader.recycleImageCache();
        }
        System.gc();
    }
}
