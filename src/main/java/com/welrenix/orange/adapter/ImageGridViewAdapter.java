/*
 * Feeds a grid of image thumbnails: it turns each entry's t400 URL into a 100x100 variant URL and
 * loads that through AsyncImageLoader. Each cell shows a progress bar until the bitmap arrives,
 * either at once from loadBitmap's return value or later through its callback.
 */
package com.welrenix.orange.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welrenix.orange.R;
import com.welrenix.orange.entity.ImageInfo;
import com.welrenix.orange.holder.GridImageHolder;
import com.welrenix.orange.util.AsyncImageLoader;

import java.util.List;

public class ImageGridViewAdapter extends BaseAdapter {
	private List<ImageInfo> imageList;
	private Context context;
	private LayoutInflater inflater;
	private AsyncImageLoader loader;
	private GridView gridView;

	public ImageGridViewAdapter() {

	}

	public ImageGridViewAdapter(Context context, List<ImageInfo> imageList,
			AsyncImageLoader loader, GridView gridView) {
		this.context = context;
		this.imageList = imageList;
		this.loader = loader;
		this.gridView = gridView;

	}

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
		// A new cell is inflated on every call and convertView is never reused, so each holder is
		// fresh.
		inflater = LayoutInflater.from(context);

		final GridImageHolder holder = new GridImageHolder();

		final View view = inflater.inflate(R.layout.adpter_grid, null);

		holder.imageView = (ImageView) view.findViewById(R.id.imageView);
		holder.loading = (ProgressBar) view.findViewById(R.id.loading);

		ImageInfo imageInfo = imageList.get(position);
		String imageUrl = imageInfo.t400;

		// A null or empty URL only hides the spinner and leaves the image blank.
		if (imageUrl != null && !imageUrl.equals("")) {
			holder.loading.setVisibility(View.VISIBLE);

			int lastPoint = imageUrl.lastIndexOf(".");
			final String imageUrlC = imageUrl.substring(0, lastPoint) + ".c100x100"
					+ imageUrl.substring(lastPoint);

			// If a view in the grid already carries this tag, the load is skipped, and the new
			// cell keeps its visible spinner and gets no image.
			if (gridView.findViewWithTag(imageUrlC) == null) {
				holder.imageView.setTag(imageUrlC);

				final ImageView iView = holder.imageView;
				final ProgressBar bar = holder.loading;
				/* 根据Url下载Bitmap */
				Bitmap bmap = loader.loadBitmap(imageUrlC,
						new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageBitmap,
							String imageUrl) {

						// A null bitmap still hides the spinner, so the cell is left empty instead
						// of showing the spinner.
						if (imageBitmap != null) {
							iView.setImageBitmap(imageBitmap);
						}
						bar.setVisibility(View.GONE);
					}
				});

				// A non-null return means the loader already had the bitmap, so it is shown
				// directly and the spinner is hidden.
				if (bmap != null) {
					holder.imageView.setImageBitmap(bmap);
					holder.loading.setVisibility(View.GONE);
				}
			}
		} else {
			holder.loading.setVisibility(View.GONE);
		}

		return view;
	}
}
