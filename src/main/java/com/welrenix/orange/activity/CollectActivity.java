/*
 * Lists the saved items read from DbHelper through MediaListAdapter, with a fixed footer image
 * below the last row. A tap stores the position in Globals.mediaListPosition and opens
 * ArticleActivity with the whole list and that position. onRestart reloads from the database,
 * scrolls back to the stored row if it still fits, then resets it to 0.
 */
package com.welrenix.orange.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrenix.orange.R;
import com.welrenix.orange.adapter.MediaListAdapter;
import com.welrenix.orange.data.Globals;
import com.welrenix.orange.database.DbHelper;
import com.welrenix.orange.entity.archive.Item;
import com.welrenix.orange.view.CollectListView;

import java.util.ArrayList;

/**
 * 我的收藏Activity
 */
public class CollectActivity extends BaseActivity {

	private CollectListView listView = null;
	private ImageView backImage = null;
	private ImageView guideImage = null;
	private DbHelper db = null;
	private ArrayList<Item> list = null;
	private MediaListAdapter adapter = null;
	private LinearLayout childFootView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_collect);	
		// Marks that the main screen is not in front, and clears any stored position before the
		// list loads.
		MainActivity.isMain = false;
		Globals.mediaListPosition = 0;
		
		findViews();
		// The footer is added before initDatas sets the adapter, which older Android versions
		// require for addFooterView.
		setListViewFootView();
		initDatas();
		clickEvents();
	}

	public void findViews() {
		super.findViews();		
		listView = (CollectListView)findViewById(R.id.mediaList_listView);
		backImage = (ImageView)findViewById(R.id.backImage);	
		guideImage = (ImageView)findViewById(R.id.guideImage);	
		childFootView = new LinearLayout(this);
	}

	public void initDatas() {
		super.initDatas();
		db = new DbHelper(this);
		list = db.getCollectionList();
		// With no saved items, the guide image shows instead and the list keeps no adapter, so
		// rows removed while away are not shown.
		if(list.size() == 0){
			guideImage.setVisibility(View.VISIBLE);
			listView.setAdapter(null);
		}else {
			adapter = new MediaListAdapter(this, list, "collect", 0 );
			listView.setAdapter(adapter);
		}
	}
	
	private void setListViewFootView() {
		listView.addFooterView(childFootView);
		childFootView.removeAllViews();
		childFootView.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout rowLayout = new LinearLayout(this);
		// The footer row is a fixed 420 pixels tall, with the image centred at its top.
		rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 420));
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		
		ViewGroup.LayoutParams imageLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(imageLayoutParams);
		imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.nomoredata));				
		rowLayout.addView(imageView);
		
		childFootView.addView(rowLayout);
	}

	public void clickEvents() {
		super.clickEvents();
		
		backImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CollectActivity.this.finish();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The footer sits at position list.size(), so this check ignores taps on it.
				if (list.size() > position) {
					
					Intent intent = new Intent();
					intent.setClass(CollectActivity.this,
							ArticleActivity.class);
					
					Globals.mediaListPosition = position;
					Bundle bundle = new Bundle();
					bundle.putInt("position", position);
					bundle.putString("from", "collect");
					// The whole list is passed so ArticleActivity can move between saved items
					// starting from position.
					bundle.putSerializable("itemList", list);
					intent.putExtras(bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					CollectActivity.this.startActivity(intent);
				}

			}
		});
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Reloads from the database so the list reflects changes made while away. A new adapter is
		// set when items remain, and none when all are gone.
		initDatas();
		// The stored row is restored only when it is nonzero and smaller than the view count,
		// which includes the footer row.
		if (Globals.mediaListPosition != 0 && listView != null) {
			if (Globals.mediaListPosition < listView.getCount())
				listView.setSelection(Globals.mediaListPosition);
			Globals.mediaListPosition = 0;
		}
	}
}
