/*
 * Inflates cover_text_layout once in the constructor, adds it as a child at full width, and keeps
 * references to its title, source, text, shadow and button views so the setters below change them
 * without further lookups. imageIndex and showCoverIng are only stored and returned here; nothing
 * in this class reads them.
 */
package com.welrenix.orange.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrenix.orange.R;

/**
 * 自定义的照片FrameLayout
 * 里面包含标题、来源和文字介绍，作为照片查看时候的说明
 */
public class CoverView  extends FrameLayout{
	
	private ImageView shadow;
	private TextView titleTv, fromTv, textTv;
	private int imageIndex = 0;
	
	private boolean showCoverIng;

	/**
	 * Public, so callers reach the button directly without a getter.
	 */
	public Button detailImage;

	private Context context;
	
	public CoverView(Context context,AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		addView();
	}

	
	private void addView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the layout root's own size params are not applied; the
		// LayoutParams passed to addView below set its size instead.
		View view = inflater.inflate(R.layout.cover_text_layout, null);
		titleTv = (TextView) view.findViewById(R.id.title);
		fromTv = (TextView) view.findViewById(R.id.from);
		textTv = (TextView) view.findViewById(R.id.text);
		shadow =  (ImageView) view.findViewById(R.id.shadow);
		detailImage = (Button) view.findViewById(R.id.detailImage);
		addView(view, new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
	}


	public void setImageBackgroundDrawable(Drawable d){
		this.setBackgroundDrawable(d);
	}	
	
	/**
	 * setAnimation only attaches the animation to this view; it is not started here.
	 */
	public void setAnim(Animation anim){
		this.setAnimation(anim);
	}
	
	public void setCoverTitle(String title){
		titleTv.setText(title);
	}
	public void setCoverFrom(String from){
		fromTv.setText(from);
	}
	public void setCoverText(String content){
		textTv.setText(content);
	}
	
	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE.
	 */
	public void setShadowVisibility(int visible){
		shadow.setVisibility(visible);
	}

	public void setImageIndex(int i) {
		imageIndex = i;
	}
	
	public int getImageIndex() {
		return imageIndex;
	}


	public void setShowCoverIng(boolean isCoverWork) {
		showCoverIng = isCoverWork;
	}

	public boolean getShowCoverIng() {
		return showCoverIng;
	}
}
