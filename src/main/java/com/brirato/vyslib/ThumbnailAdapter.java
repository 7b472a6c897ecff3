/*
 * Supplies grid cells that show thumbnails decoded once, at construction, from either resource ids
 * or asset file names. Both constructors first call configure, which converts the cell size from
 * dp to pixels and caps the requested decode size at 200 px per side. getView reuses recycled
 * ImageViews and only swaps their bitmap, so the scaled bitmaps stay in memory for the adapter's
 * lifetime.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

public final class ThumbnailAdapter extends BaseAdapter
{
	private Context context;
	int cellWidth, cellHeight, thumbWidth, thumbHeight;
	ScaleType scaleType;
	private Bitmap[] bitmaps = null;
	
	private void configure(Context context, int wDP, int hDP, ScaleType scaleType)
	{
		this.context = context;
		this.scaleType = scaleType;
		cellWidth = (int) PlatformUtils.dpToPx(wDP, context.getResources());
		cellHeight = (int) PlatformUtils.dpToPx(hDP, context.getResources());
		thumbWidth = cellWidth;
		thumbHeight = cellHeight;
		// The cell can be wider than its bitmap; if dpToPx gives a 240 px cell, the bitmap is
		// still requested at 200 px and the ImageView's scaleType fits it.
		if (thumbWidth > 200) thumbWidth = 200;
		if (thumbHeight > 200) thumbHeight = 200;
	}
	
	public ThumbnailAdapter(Context context, int[] resids, int wDP, int hDP, ScaleType scaleType)
	{
		super();
		this.configure(context, wDP, hDP, scaleType);
		// A null or empty list leaves bitmaps null, which getCount reports as 0 items.
		if (resids != null && resids.length > 0)
		{
			this.bitmaps = new Bitmap[resids.length];
			for (int i = 0; i < resids.length; i++)
			{
				Resources resources = context.getResources();
				this.bitmaps[i] = BitmapLoader.loadResourceBitmap(resources, resids[i], thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
			}
		}
	}
	
	public ThumbnailAdapter(Context context, String[] assetfnames, int wDP, int hDP, ScaleType scaleType)
	{
		super();
		this.configure(context, wDP, hDP, scaleType);
		if (assetfnames != null && assetfnames.length > 0)
		{
			this.bitmaps = new Bitmap[assetfnames.length];
			for (int i = 0; i < assetfnames.length; i++)
			{
				this.bitmaps[i] = BitmapLoader.loadAssetBitmap(context, assetfnames[i], thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
			}
		}
	}
	
	@Override public int getCount()
	{
		return this.bitmaps == null ? 0 : this.bitmaps.length;
	}
	@Override public Object getItem(int position)
	{
		return null;
	}
	@Override public long getItemId(int position)
	{
		return 0;
	}
	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;
		if (convertView == null) 
		{  // if it's not recycled, initialize some attributes
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
			imageView.setScaleType(this.scaleType);
			// The 2 dp padding is set only when a view is created; recycled views keep the padding
			// they already have.
			int pad = (int) PlatformUtils.dpToPx(2, context.getResources());
			imageView.setPadding(pad, pad, pad, pad);
		}
		else 
		{
			imageView = (ImageView) convertView;
		}
		// When bitmaps is null, getCount returns 0, so the list asks for no positions and this
		// line is not reached.
		imageView.setImageBitmap(this.bitmaps[position]);
		return imageView;
	}
}
