/*
 * Supplies one page view per info field for a Gallery, each as wide as the display. setInfoFields
 * builds every view up front, and getView stores each view in a RecycleBin keyed by position.
 * Later getView calls without a convertView return the cached view, so each field keeps a single
 * view. layout must run before views are built, and the constructor calls it: it reads the display
 * width and the info height in pixels, then rebuilds the views with those sizes.
 */
package com.synovan.walgo.ui;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.synovan.walgo.AppConstants;
import com.synovan.walgo.R;
import com.synovan.walgo.domain.BaseInfoField;

public class InfoViewAdapter extends BaseAdapter {
	
	private static final String LOGTAG = "InfoViewAdapter";
	
	private final RecycleBin recycler = new RecycleBin();
	private Context context;
	private final LayoutInflater inflater;
	
	private BaseInfoField[] infoFields;
	private int primaryTextColor;
	private int secondaryTextColor;
	
	private int infoHeight;
	private int displayWidth;
	
	public InfoViewAdapter(Context context, int primaryTextColor, int secondaryTextColor) {
		super();
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.primaryTextColor = primaryTextColor;
		this.secondaryTextColor = secondaryTextColor;
		
		layout();
	}
	
	public void layout() {
		Display display = ((WindowManager) context.getSystemService(
			    Context.WINDOW_SERVICE)).getDefaultDisplay();
		displayWidth = display.getWidth();
		Log.d("LOGTAG", "layout: displayWidth = " + displayWidth);
		
		final float scale = context.getResources().getDisplayMetrics().density;

		// Converts dip to pixels, rounding to the nearest pixel: for example, 100 dip at density
		// 1.5 gives 150.5, which truncates to 150.
		infoHeight = (int) (AppConstants.INFO_VIEW_HEIGHT_DIP * scale + 0.5f);
		// Passing the current array again clears the cache and rebuilds every view at the new
		// size; a null array skips building.
		setInfoFields(infoFields);
	}
	
	public void setInfoFields(BaseInfoField[] infoFields) {
		this.infoFields = infoFields;
		recycler.clear();
		
		//create all views up front
		if(infoFields != null) {
			int count = infoFields.length;
			for(int i = 0; i < count; i++) {
				// getView with a null convertView inflates the view, binds it and stores it in the
				// recycler.
				View view = getView(i, null, null);
				// These params replace the fixed-height ones set in getViewForItem, giving
				// pre-built views a content-wrapping height.
				view.setLayoutParams(new Gallery.LayoutParams(displayWidth, Gallery.LayoutParams.WRAP_CONTENT));
				view.setFocusable(true);
			}
		}
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (infoFields == null) ? 0 : infoFields.length;
	}

	@Override
	public BaseInfoField getItem(int position) {
		return infoFields[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		if(convertView == null)
		{
			//new view
			view = recycler.get(position);
			// A cached view is returned as-is, without being bound again.
			if(view != null)
				return view;
			
			view = getViewForItem(position);
		} else
		{
			//reused view
			view = getViewForItem(position, convertView);
		}
			
		
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.populateData(getItem(position));
		
		recycler.put(position, view);
		return view;
	}
	
	private View getViewForItem(int position) {
		ViewGroup view = null;
		
		ViewHolder viewHolder;
		// Only text and image field types have a layout; any other type yields a null view.
		switch(getItemViewType(position)) {
		case BaseInfoField.TYPE_TEXT :
			view = (ViewGroup) inflater.inflate(R.layout.info_view_text, null);
			((TextView)view.findViewById(R.id.valueText)).setTextColor(primaryTextColor);
			((TextView)view.findViewById(R.id.descriptionText)).setTextColor(secondaryTextColor);
			Log.d(LOGTAG, "inflated view info_view_text.xml");
			viewHolder = new TextInfoViewHolder(view);
			view.setTag(viewHolder);
			break;
		case BaseInfoField.TYPE_IMAGE :
			view = (ViewGroup) inflater.inflate(R.layout.info_view_image, null);
			Log.d(LOGTAG, "inflated view info_view_image.xml");
			viewHolder = new ImageInfoViewHolder(view);
			view.setTag(viewHolder);
			break;
		}
		if(view != null) {
			view.setLayoutParams(new Gallery.LayoutParams(displayWidth, infoHeight));
			view.setFocusable(true);
		}
		
		return view;
	}
	
	private View getViewForItem(int position, View recycledView) {
		View view;
		
		ViewHolder holder = (ViewHolder) recycledView.getTag();
		Object item = getItem(position);
		
		if(holder.isApplicableFor(item)) {
			view = recycledView;
		} else {
			view = getViewForItem(position);
		}
		
		return view;
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType();
	}
	
	/**
	 * Holds at most one view per position, filled by getView and emptied by setInfoFields.
	 */
	class RecycleBin {
		
		private final SparseArray<View> scrapHeap = new SparseArray<View>();

		public void put(int position, View v) {
			scrapHeap.put(position, v);
		}

		View get(int position) {
			return scrapHeap.get(position);
		}

		void clear() {
			scrapHeap.clear();
		}
		boolean isEmpty() {
			return scrapHeap.size() == 0;
		}
	}
}
