/*
 * Lists the weibo account slots from a string array and lets the user bind or unbind each one. A
 * row's position maps to a database id of position + 1 and to a weibo type, "sina" at position 0
 * and "qq" at any other position. A row shows as bound only when that id exists in DbHelper and
 * the "weibo" preferences hold "ok" for its type. Tapping an unbound row opens WebViewActivity
 * with an authorization URL, and the unbind button deletes the id and calls WeiboExitService.
 * onResume refreshes the adapter, so a row bound in the web view shows its new state on return.
 */
package com.welrenix.orange.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenix.orange.R;
import com.welrenix.orange.activity.WebViewActivity;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.net.ConnectivityManagerUtil;
import com.welrenix.orange.util.AsyncImageLoader;
import com.welrenix.orange.util.WeiboExitService;

public class SettingAccountActivity extends Activity {
	private ListView listView;
	private ImageButton backBtn;
	private TextView titleTv;

	/**
	 * Used by the activity for both the click check and the bound check in getView; the adapter
	 * keeps its own DbHelper for deletes.
	 */
	private DbHelper dbHelper;
	private SettingAccountAdapter adapter;
	/**
	 * Created lazily by getView on the first bound row with an icon URL, then shared by all rows.
	 */
	private AsyncImageLoader imageLoader;
	/**
	 * The "weibo" preferences hold, per type, the "ok" flag, the icon URL under type + "_icon" and
	 * the user name under "weibousername_" + type.
	 */
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_setting);
		findViews();
		// initDatas sets text and an adapter on views that findViews looks up, so findViews must
		// run first.
		initDatas();
		clickEvents();
	}

	private void findViews() {
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		listView = (ListView) findViewById(R.id.listView);
		titleTv = (TextView) findViewById(R.id.titleTv);
	}

	private void initDatas() {
		dbHelper = new DbHelper(this);
		sharedPreferences = getSharedPreferences("weibo", Activity.MODE_PRIVATE);
		titleTv.setText(getString(R.string.setting_account));
		adapter = new SettingAccountAdapter(SettingAccountActivity.this);
		listView.setAdapter(adapter);
	}

	private void clickEvents() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only accounts that are not stored yet can be bound
				if (!dbHelper.isExists(String.valueOf(position + 1))) {
					bingAccount(position);
				}
			}
		});

	}

	/**
	 * Opens the authorization page of the chosen weibo service.
	 * 
	 * @param position
	 */
	private void bingAccount(int position) {
		// The network check comes first, so with no connection the user sees the no-network toast
		// even when the slot limit is reached.
		if (!ConnectivityManagerUtil.isAccessNetwork(this)) {
			Toast.makeText(this, R.string.noNet, Toast.LENGTH_SHORT).show();
		} else if (dbHelper.getCount() > Globals.CHANNELCOUNT) {
			Toast.makeText(SettingAccountActivity.this, getString(R.string.cannot_add_again), Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(SettingAccountActivity.this, WebViewActivity.class);
			// Position 0 gets the sinaUrl string and every other position gets qqUrl; Globals.sid
			// is appended to the chosen URL.
			String url = position == 0 ? getString(R.string.sinaUrl) : getString(R.string.qqUrl);
			intent.putExtra("url", url + Globals.sid);
			startActivity(intent);
		}
	}

	/**
	 * Builds one row per entry of setting_account_array and decides each row's bound state on
	 * every getView call.
	 */
	class SettingAccountAdapter extends BaseAdapter {
		private Context context;
		private String[] setting_array;
		private LayoutInflater inflater;
		private DbHelper helper;
		private WeiboExitService weiboService;

		public SettingAccountAdapter() {
			super();
		}

		public SettingAccountAdapter(Context context) {
			super();
			this.context = context;
			setting_array = context.getResources().getStringArray(R.array.setting_account_array);
			helper = new DbHelper(context);
			weiboService = new WeiboExitService(context);
		}

		@Override
		public int getCount() {
			return setting_array.length;
		}

		@Override
		public Object getItem(int position) {
			return setting_array[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AccountHolder holder;
			// A new row view is inflated only when there is none to recycle; its child views are
			// cached in an AccountHolder through setTag.
			if (convertView == null) {
				inflater = LayoutInflater.from(context);
				holder = new AccountHolder();
				convertView = inflater.inflate(R.layout.adapter_settingaccount, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.settingTv = (TextView) convertView.findViewById(R.id.settingTv);
				holder.descTv = (TextView) convertView.findViewById(R.id.descTv);
				holder.signImage = (ImageView) convertView.findViewById(R.id.signImage);
				holder.unbindBtn = (ImageButton) convertView.findViewById(R.id.unbindBtn);
				convertView.setTag(holder);
			} else {
				holder = (AccountHolder) convertView.getTag();
			}

			final String weiboType;
			if (position == 0)
				weiboType = "sina";
			else
				weiboType = "qq";

			final String id = String.valueOf(position + 1);
			holder.settingTv.setText(setting_array[position]);
			// A recycled view may still carry another row's bitmap, so the icon is cleared back to
			// the default before the bound check.
			holder.icon.setImageBitmap(null);
			holder.icon.setBackgroundResource(R.drawable.default_weibo_icon);
			// Bound: the account is stored and its authorization flag is set
			if (dbHelper.isExists(id) && sharedPreferences.getString(weiboType, "").equals("ok")) {
				if (imageLoader == null) {
					imageLoader = new AsyncImageLoader();
				}
				String icon_url = sharedPreferences.getString(weiboType + "_icon","");
				// With no stored icon URL, the default background stays and no loader call is
				// made.
				if (!icon_url.equals("")) {
					// The result is used two ways: a non-null return value is set at once, and the
					// callback sets a bitmap that arrives later. A null bitmap on either path
					// leaves the default icon.
					Bitmap bitmap = imageLoader.loadBitmap(icon_url, new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							if (imageBitmap != null) {
								holder.icon.setImageBitmap(imageBitmap);
							}
						}
					});

					if (bitmap != null) {
						holder.icon.setImageBitmap(bitmap);
					}
				}

				holder.unbindBtn.setVisibility(View.VISIBLE);
				holder.descTv.setVisibility(View.VISIBLE);
				holder.signImage.setVisibility(View.GONE);
				// The description is the account id label followed by the stored user name, or by
				// nothing if no name is stored.
				holder.descTv.setText(context.getString(R.string.setting_accountid)
						+ sharedPreferences.getString("weibousername_" + weiboType, ""));
				// The touch listener swaps the pressed and released backgrounds, and it returns
				// false so the click listener below still fires.
				holder.unbindBtn.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							holder.unbindBtn.setBackgroundResource(R.drawable.weibo_cancel_selector);
						} else {
							holder.unbindBtn.setBackgroundResource(R.drawable.weibo_cancel_on);
						}
						return false;
					}
				});
				holder.unbindBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(context).setTitle(R.string.sure)
								.setMessage(R.string.sure_to_remove_weibo_authorized)
								.setPositiveButton(R.string.dialog_exit_ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The stored id is deleted before exitWeibo is called for
										// the same type. The row is then reset in place without
										// notifyDataSetChanged.
										helper.delete(id);
										weiboService.exitWeibo(weiboType);
										Toast.makeText(context, R.string.weibo_authorized_has_removed,
												Toast.LENGTH_SHORT).show();
										holder.icon.setImageBitmap(null);
										holder.icon.setBackgroundResource(R.drawable.default_weibo_icon);
										holder.signImage.setVisibility(View.VISIBLE);
										holder.unbindBtn.setVisibility(View.GONE);
										holder.descTv.setVisibility(View.GONE);
									}
								})
								.setNegativeButton(R.string.dialog_exit_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					}
				});
			} else {
				// Unbound rows hide the unbind button and description and show the sign image.
				holder.unbindBtn.setVisibility(View.GONE);
				holder.descTv.setVisibility(View.GONE);
				holder.signImage.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Caches one row's child views so getView avoids repeated findViewById calls on recycled
	 * views.
	 */
	class AccountHolder {
		public ImageView icon;
		public TextView settingTv;
		public TextView descTv;
		public ImageView signImage;
		public ImageButton unbindBtn;
	}

	/**
	 * Redraws every row on return, for example from WebViewActivity, so bound state is read again
	 * from DbHelper and the preferences.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
