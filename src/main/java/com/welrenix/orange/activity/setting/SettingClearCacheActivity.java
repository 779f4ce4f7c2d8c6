/*
 * A settings screen with rows to clear the cache, open the auto-clear policy screen and delete all
 * collections. Row taps are ignored while progress_layout is visible. Otherwise row 0 or row 2
 * shows progress_layout with a confirmation text and posts a message to handler. handler runs
 * clearCache, which works on a background thread, or deleteAllCollections, which runs on the UI
 * thread. The background clear reports back through CANCEL_TOAST unless Globals.isCancelDeleteFile
 * was set by leaving the screen. The adapter measures the cache size asynchronously for row 0 and
 * hides progress_layout when the size arrives.
 */
package com.welrenix.orange.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.holder.SettingHolder;
import com.welrenix.orange.util.SettingPreference;
import com.welrenix.orange.util.fileUtil.FileDir;
import com.welrenix.orange.util.fileUtil.FileUtil;

public class SettingClearCacheActivity extends Activity {
    private ImageButton backBtn; // 返回按钮
    private ListView listView; // 列表
    private SettingOfflineAdapter adapter;
    private ProgressBar progress_bar;
    private LinearLayout progress_layout;
    private TextView progress_text;
    private DbHelper dbHelper;
    private DbHelper collectionDB;
    private TextView titleTv;
    
    /**
     * What codes handler switches on; the three values must stay distinct.
     */
    private final int CLEARCACHE = 1;// 清除缓存
    private final int CLEARCOLLECTION = 2;// 清除收藏
    private final int CANCEL_TOAST = 3;// 取消提示语

    /**
     * findViews must run before initDatas, since initDatas writes titleTv and the adapter's
     * getView uses the progress views.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_setting);
        findViews();
        initDatas();
        clickEvents();
    }

    private void findViews() {
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        titleTv = (TextView) findViewById(R.id.titleTv);
        listView = (ListView) findViewById(R.id.listView);
        progress_layout = (LinearLayout) findViewById(R.id.progress_layout);
        progress_text = (TextView) findViewById(R.id.progress_text);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void initDatas() {
        titleTv.setText(getString(R.string.setting_cache_down));
        adapter = new SettingOfflineAdapter(this);
        listView.setAdapter(adapter);
    }

    private void clickEvents() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The clearCache thread reads this flag after FileDir.clearCache returns; if it is
                // set, the thread resets it instead of posting CANCEL_TOAST.
                Globals.isCancelDeleteFile = true;// 清除缓存时取消删除线程
                finish();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // getView and both actions make progress_layout visible, so taps are dropped until
                // a size scan, clear or delete hides it again.
                if (progress_layout.getVisibility() == View.GONE) {
                    switch (position) {
                    case 0: // 清除缓存
                        if (progress_layout.getVisibility() == View.GONE) {
                            progress_text.setText(getString(R.string.confirm_clear_cache));
                            progress_layout.setVisibility(View.VISIBLE);
                            handler.sendEmptyMessage(CLEARCACHE);
                        }
                        break;
                    case 1: // 自动清除缓存策略
                        Intent intent=new Intent(SettingClearCacheActivity.this,SettingAutoClearCacheActivity.class);
                        startActivity(intent);
                        break;
                    case 2: // 清除所有收藏
                        // Created on first use and reused; it must exist before CLEARCOLLECTION is
                        // handled, because deleteAllCollections dereferences it.
                        if (collectionDB == null) {
                            collectionDB = new DbHelper(SettingClearCacheActivity.this);
                        }
                        progress_text.setText(getString(R.string.confirm_clear_collection));
                        progress_layout.setVisibility(View.VISIBLE);
                        // The delete runs on the UI thread one second later, while the
                        // confirmation text is showing.
                        handler.sendEmptyMessageDelayed(CLEARCOLLECTION, 1000);
                        break;
                    }
                }
            }
        });
    }

    // 清除缓存
    private void clearCache() {
        // Reset before starting, so a flag left by an earlier back press or onDestroy does not
        // suppress this run's CANCEL_TOAST.
        Globals.isCancelDeleteFile = false;
        new Thread(new Runnable() {
            public void run() {
                if (dbHelper == null) {
                    dbHelper = new DbHelper(SettingClearCacheActivity.this);
                }
                // The database update and the file deletion both run on this worker thread, off
                // the UI thread.
                dbHelper.update_download_time("", "", true);
                FileDir.clearCache();
                // A set flag is consumed here. Otherwise CANCEL_TOAST goes to handler, which shows
                // the toast, rebinds the rows so row 0 re-measures, and hides progress.
                if (Globals.isCancelDeleteFile) {
                    Globals.isCancelDeleteFile = false;
                } else {
                    handler.sendEmptyMessage(CANCEL_TOAST);
                }
            }
        }).start();
    }

    // 删除所有收藏
    private void deleteAllCollections() {
        // Three outcomes, each with its own toast; progress_layout is hidden afterwards in every
        // case.
        if (!collectionDB.hasCollectData()) {
            showToast(getString(R.string.noCollectData));
        } else {
            if (collectionDB.deletedCollection(null)) {
                showToast(getString(R.string.deleteCollectionSucess));
            } else {
                showToast(getString(R.string.deleteCollectionFail));
            }
        }
        progress_layout.setVisibility(View.GONE);
    }

    /**
     * Built with the no-arg constructor while the activity is being constructed, so it uses that
     * thread's looper and every case runs there.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CLEARCACHE:
                clearCache();
                break;
            case CLEARCOLLECTION:
                deleteAllCollections();
                break;
            case CANCEL_TOAST:
                showToast(getString(R.string.already_clear_cache));
                // Rebinding calls getView again, which starts a new size measurement for row 0.
                adapter.notifyDataSetChanged();
                progress_layout.setVisibility(View.GONE);
                break;
            }
        }
    };

    /**
     * Rows come from setting_clearcache_array. Row 0 shows the cache size, row 1 shows the
     * auto-clear period label, and the other rows show only their title.
     */
    class SettingOfflineAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private String[] setting_array;
        private String[] atuoClearCache_array;
        private AsyncCacheSize asyncCacheSize;

        public SettingOfflineAdapter() {
        }

        public SettingOfflineAdapter(Context context) {
            this.context = context;
            setting_array = context.getResources().getStringArray(R.array.setting_clearcache_array);
            atuoClearCache_array = context.getResources().getStringArray(R.array.setting_clearcachedate_array);
            // One AsyncCacheSize serves every bind of row 0.
            asyncCacheSize = new AsyncCacheSize();
        }

        public int getCount() {
            return setting_array.length;
        }

        public Object getItem(int position) {
            return setting_array[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup arg2) {
            final SettingHolder holder;
            if (convertView == null) {
                inflater = LayoutInflater.from(context);
                holder = new SettingHolder();
                convertView = inflater.inflate(R.layout.adapter_settingchild, null);
                holder.settingTv = (TextView) convertView.findViewById(R.id.settingTv);
                holder.descTv = (TextView) convertView.findViewById(R.id.descTv);
                holder.signIv = (ImageView) convertView.findViewById(R.id.signImage);
                holder.cboBtn = (CheckBox) convertView.findViewById(R.id.cboBtn);
                convertView.setTag(holder);
            } else {
                holder = (SettingHolder) convertView.getTag();
            }
            holder.settingTv.setText(setting_array[position]);
            holder.cboBtn.setVisibility(View.GONE);
            // Every bind shows progress_layout with blank text and a 40x40 bar. Within getView,
            // only row 0's size callback hides it again and shrinks the bar to 20x20.
            progress_layout.setVisibility(View.VISIBLE);
            progress_bar.setLayoutParams(new LinearLayout.LayoutParams(40, 40));
            progress_text.setText("");
            if (position == 0) {
                // 清除缓存
                holder.descTv.setVisibility(View.VISIBLE);
                holder.signIv.setVisibility(View.GONE);
                holder.descTv.setText(context.getString(R.string.isloadingdata));
                // Each bind of row 0 starts a new measuring thread; the result is written into
                // this holder's descTv.
                asyncCacheSize.getCacheSize(new SizeCallback() {
                    public void sizeCallback(String cacheSize) {
                        if (cacheSize != null) {
                            holder.descTv.setText(context.getString(R.string.setting_cachesize) + cacheSize);
                            progress_layout.setVisibility(View.GONE);
                            progress_bar.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
                        }
                    }
                });
            } else if (position == 1) {
                // 自动清除缓存策略
                holder.signIv.setVisibility(View.VISIBLE);
                holder.descTv.setVisibility(View.VISIBLE);
                // The stored preference is used directly as an index, so it must lie between 0 and
                // setting_clearcachedate_array.length - 1.
                holder.descTv.setText(atuoClearCache_array[SettingPreference.getAutoClearCachePeriodicityPreference(context)]);
            } else {
                holder.descTv.setVisibility(View.GONE);
                holder.signIv.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Measures Globals.FILE_PATH_CACHE on a new thread. It hands the formatted text back through a
     * Handler created on the calling thread, so the callback runs on that thread.
     */
    class AsyncCacheSize {
        public void getCacheSize(final SizeCallback callback) {
            final Handler sizeHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // String concatenation turns msg.obj into text; a null obj arrives as "null".
                    callback.sizeCallback("" + msg.obj);
                }
            };
            new Thread(new Runnable() {
                public void run() {
                    String size = FileUtil.FormetFileSize(Globals.FILE_PATH_CACHE);
                    sizeHandler.sendMessage(sizeHandler.obtainMessage(0, size));
                }
            }).start();
        }
    }

    interface SizeCallback {
        public void sizeCallback(String cacheSize);
    }

    // 显示提示消息
    private void showToast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebinding on return lets row 1 show a period changed in SettingAutoClearCacheActivity and
     * makes row 0 measure the cache again.
     */
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    protected void onDestroy() {
        // A clear still running posts nothing to the closed screen; clearCache resets this.
        Globals.isCancelDeleteFile = true;
        super.onDestroy();
    }

    /**
     * The back key sets the same flag as backBtn, then default handling closes the screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Globals.isCancelDeleteFile = true;// 清除缓存时取消删除线程
        }
        return super.onKeyDown(keyCode, event);
    }

}
