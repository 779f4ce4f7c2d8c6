/*
 * A two-row radio list that switches the boolean "textmode" preference: row 0 turns it on and row
 * 1 turns it off. A tap writes the preference only when the tapped row differs from the current
 * value, then rebinds the list. getView reads the preference on each bind to decide which row gets
 * the selected dot, so no selection state is kept in the activity.
 */
package com.welrenix.orange.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrenix.orange.R;
import com.welrenix.orange.util.SettingPreference;

public class SettingFlowSaveActivity extends Activity {
    private ImageButton backBtn; // 返回按钮
    private ListView listView; // 列表
    private SettingListAdapter adapter;
    private TextView titleTv;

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
        listView = (ListView) findViewById(R.id.listView);
        titleTv=(TextView) findViewById(R.id.titleTv);
    }

    private void initDatas() {
        titleTv.setText(getString(R.string.setting_textmode));
        adapter = new SettingListAdapter(SettingFlowSaveActivity.this);
        listView.setAdapter(adapter);
    }

    private void clickEvents() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Tapping the row that is already selected does nothing; for example, with
                // textmode true a tap on row 0 writes nothing and does not refresh.
                if (SettingPreference.getTextmodePreference(SettingFlowSaveActivity.this)) {
                    if (position == 1) {
                        SettingPreference.setBooleanPreference(SettingFlowSaveActivity.this, "textmode", false);
                        // Rebinding makes getView read the new value and move the selected dot.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (position == 0) {
                        SettingPreference.setBooleanPreference(SettingFlowSaveActivity.this, "textmode", true);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * A fixed two-row list; its position order is what the click handler relies on.
     */
    class SettingListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private String[] setting_array;

        public SettingListAdapter() {
        }

        public SettingListAdapter(Context context) {
            this.context = context;
            // Position 0 stands for text mode on and position 1 for off; the click handler and
            // getView both assume this order.
            setting_array = new String[] { context.getString(R.string.setting_textmode_true), context.getString(R.string.setting_textmode_false) };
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
            SettingHolder holder;
            if (convertView == null) {
                inflater = LayoutInflater.from(context);
                holder = new SettingHolder();
                convertView = inflater.inflate(R.layout.adapter_settingfont, null);
                holder.settingTv = (TextView) convertView.findViewById(R.id.settingTv);
                holder.rdoBtn = (ImageView) convertView.findViewById(R.id.rdoBtn);
                convertView.setTag(holder);
            } else {
                holder = (SettingHolder) convertView.getTag();
            }
            holder.settingTv.setText(setting_array[position]);
            // Selection is derived from the preference on every bind; for example, false gives row
            // 1 btn_selecteddot and row 0 btn_dot.
            if (SettingPreference.getTextmodePreference(context)) {
                if (position == 0) {
                    holder.rdoBtn.setBackgroundResource(R.drawable.btn_selecteddot);
                } else {
                    holder.rdoBtn.setBackgroundResource(R.drawable.btn_dot);
                }
            } else {
                if (position == 1) {
                    holder.rdoBtn.setBackgroundResource(R.drawable.btn_selecteddot);
                } else {
                    holder.rdoBtn.setBackgroundResource(R.drawable.btn_dot);
                }
            }
            return convertView;
        }

        /**
         * Cached in the row's tag when the view is first inflated, so recycled rows skip
         * findViewById.
         */
        class SettingHolder {
            public TextView settingTv;
            public ImageView rdoBtn;
        }
    }

}
