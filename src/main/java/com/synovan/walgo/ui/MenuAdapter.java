/*
 * Fills navigation drawer rows from a list of menu items. Each row has an optional icon, drawn as
 * text in the icon font from FontUtil, and a label, both in the item's color. setItems swaps the
 * list and redraws, and getView reuses row views through a holder kept in the view's tag.
 */
package com.synovan.walgo.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.MenuItem;
import com.synovan.walgo.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {
	private static final String TAG = MenuAdapter.class.getSimpleName();

	private LayoutInflater inflater;
	private List<MenuItem> items = new ArrayList<MenuItem>();
	private Context context;
	
	public MenuAdapter(Context context) {
		super();
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}	
	
	public void setItems(List<MenuItem> items) {
		// The caller's list is kept by reference, so later changes to it appear after the next
		// notify.
		this.items = items;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderItem viewHolder;
		
		if (convertView == null) {
			// Inflated against the parent without attaching it, so the parent's layout params
			// apply to the row.
			convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);

			viewHolder = new ViewHolderItem();
			
			viewHolder.icon = (TextView) convertView.findViewById(R.id.menuItemIcon);
			viewHolder.text = (TextView) convertView.findViewById(R.id.menuItemText);
			
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}
		
		MenuItem item = (MenuItem) getItem(position);
		
		// Visibility is set on both branches because reused rows may still carry an earlier item's
		// state. A GONE icon takes no space, so the label moves into its place.
		if (!TextUtils.isEmpty(item.getIcon())) {
			viewHolder.icon.setText(item.getIcon());
			viewHolder.icon.setTypeface(FontUtil.getFontAwesome());
			viewHolder.icon.setVisibility(View.VISIBLE);
			viewHolder.icon.setTextColor(item.getColor());
		} else {
			viewHolder.icon.setVisibility(View.GONE);
		}
		
		viewHolder.text.setText(item.getText());
		viewHolder.text.setTextColor(item.getColor());
		
		return convertView;
	}
	
	private static class ViewHolderItem {
		TextView icon;
		TextView text;
	}
}
