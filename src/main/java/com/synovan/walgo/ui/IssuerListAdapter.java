/*
 * Lists issuers by name and filters them by a case-insensitive substring. The full list and the
 * last filter result are kept in two synchronized lists, and the filter's isFiltered flag decides
 * which list getCount and getItem read. performFiltering builds its result from a copy of the full
 * list. publishResults stores that result and sets the flag. setIssuers replaces the full list and
 * turns filtering off.
 */
package com.synovan.walgo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.Issuer;
import com.synovan.walgo.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IssuerListAdapter extends BaseAdapter implements Filterable {
	
	/**
	 * A synchronized list uses itself as its lock, so synchronized (issuers) blocks exclude its
	 * own methods too, letting several steps run as one.
	 */
	private final List<Issuer> issuers = Collections.synchronizedList(new ArrayList<Issuer>());
	private final List<Issuer> filteredIssuers = Collections.synchronizedList(new ArrayList<Issuer>());
	private final LayoutInflater inflater;
	private final IssuerNameFilter filter = new IssuerNameFilter();
	
	
	public IssuerListAdapter(Context context) {
		super();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// isFiltered is set in publishResults together with filteredIssuers.
		return (filter.isFiltered) ? filteredIssuers.size() : issuers.size();
	}

	@Override
	public Issuer getItem(int position) {
		return (filter.isFiltered) ? filteredIssuers.get(position) : issuers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IssuerViewHolder holder;
		
		if(convertView == null) {
			// Inflated without a parent. The holder caches the text view so reused rows skip the
			// lookup.
			convertView = inflater.inflate(R.layout.issuer_list_item, null);
			holder = new IssuerViewHolder();
			holder.text = (TextView)convertView.findViewById(R.id.text);
			
			convertView.setTag(holder);
		}else {
			holder = (IssuerViewHolder) convertView.getTag();
		}
		
		Issuer issuer = getItem(position);
		holder.text.setText(issuer.getName());
		
		return convertView;
	}
	
	public void setIssuers(List<Issuer> issuerList) {
		// With filteredIssuers cleared the whole list shows until the filter runs again.
		synchronized (issuers) {
			issuers.clear();
			filteredIssuers.clear();
			filter.isFiltered = false;
			issuers.addAll(issuerList);
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public Filter getFilter() {
		return filter;
	}
	
	static class IssuerViewHolder {
		TextView text;
	}
	
	class IssuerNameFilter extends Filter {

		/**
		 * Chooses which list backs the adapter; it is set only by publishResults and setIssuers.
		 */
		boolean isFiltered;
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			final FilterResults results = new FilterResults();
			
			final String currentFilter = (constraint == null) ? "" : constraint.toString().toLowerCase();
				
			if(StringUtils.isEmpty(constraint)) {
				//no filter
				synchronized (issuers) {
					results.values = new ArrayList<Issuer>(issuers);
					results.count = issuers.size();
				}
			}
			else {
				//with filter
				final ArrayList<Issuer> filtered = new ArrayList<Issuer>(issuers.size());
				// Iterates a copy, which the synchronized list makes under its own lock.
				for(Issuer iss : new ArrayList<Issuer>(issuers)) {
					// Substring match ignoring case: "bank" keeps "City Bank" and "Bankers Trust".
					if(iss.getName().toLowerCase().contains(currentFilter)) {
						filtered.add(iss);
					}
				}
				
				results.values = filtered;
				results.count = filtered.size();
			}
			
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			synchronized (issuers) {
				// The flag depends on the constraint, not the result size, so a filter with no
				// matches shows an empty list rather than every issuer.
				isFiltered = StringUtils.hasLength(constraint);
				filteredIssuers.clear();
				filteredIssuers.addAll((List<Issuer>)results.values);
				
				if(results.count > 0)
					notifyDataSetChanged();
				else 
					notifyDataSetInvalidated();
			}
		}
		
	}
}
