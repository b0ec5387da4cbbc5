/*
 * A list adapter for choosing a country, with a filter that matches country names.
 * filteredCountries starts as the same list as sourceCountries. Each filter run builds a new list
 * from the full source, swaps it in on the UI thread and notifies the views, so positions and item
 * ids always refer to the current filtered list. The source list itself is never changed.
 */
package com.cyrelor.utils.controls.countryselector;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cyrelor.utils.R;

import java.util.ArrayList;
import java.util.List;

public class SelectCountryAdapter extends BaseAdapter implements Filterable {

	/** Context to use. */
	private Context context = null;
	
	/** List of countries to select from. */
	private List<Country> sourceCountries = null;
	
	/** List of countries that meet the filter criteria. */
	private List<Country> filteredCountries = null;
	
	/** Item layout inflater. */
	private LayoutInflater itemLayoutInflater = null;
	
	/** Holder of the instance of the filter implementation. */
	private CountriesFilter filter = new CountriesFilter();
	
	/**
	 * Constructor.
	 * 
	 * @param context The context to use inside adapter.
	 * @param allCountries - List of all possible countries.
	 */
	public SelectCountryAdapter(Context context, List<Country> allCountries) {
		this.context = context;
		this.sourceCountries = allCountries;
		// Both fields share one list until the first filter result replaces filteredCountries.
		this.filteredCountries = allCountries;
		itemLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return filteredCountries == null ? 0 : filteredCountries.size();
	}

	@Override
	public Country getItem(int position) {
		// The position indexes the filtered list, so the same position can mean another country
		// after filtering.
		return filteredCountries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the filtered list, so they change whenever the filter does.
		return position;
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		Country currentCountry = getItem(position);
		if (currentCountry != null) {
			// A new row is inflated on each call and the passed-in view is not reused. When the
			// item is null, the incoming view is returned unchanged.
			itemView = itemLayoutInflater.inflate(R.layout.item_country, parent, false);
			TextView tvCountryTwoLetterName = (TextView) itemView.findViewById(R.id.tvCountryTwoLetterName);
			TextView tvCountryCode = (TextView) itemView.findViewById(R.id.tvCountryCode);
			TextView tvCountryName = (TextView) itemView.findViewById(R.id.tvCountryName);
			if (!TextUtils.isEmpty(currentCountry.twoLetterName)) {
				tvCountryTwoLetterName.setText(currentCountry.twoLetterName);
			} else {
				tvCountryTwoLetterName.setText("");
			}
			if (!TextUtils.isEmpty(currentCountry.code)) {
				// Code "44" is shown as "(+44)".
				tvCountryCode.setText("(+"+currentCountry.code+")");
			} else {
				tvCountryCode.setText("");
			}
			if (!TextUtils.isEmpty(currentCountry.name)) {
				tvCountryName.setText(currentCountry.name);
			} else {
				tvCountryName.setText("");
			}
		}
		return itemView;
	}
	
	@Override
	public Filter getFilter() {
		return filter;
	}
	
	private class CountriesFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The match is a case-insensitive substring test on the name, using the default
			// locale. "an" matches both "Canada" and "Japan", and an empty constraint matches
			// every country.
			String filterString = constraint.toString().toLowerCase();
			FilterResults results = new FilterResults();

			ArrayList<Country> tmpFilteredCountries = new ArrayList<Country>(
					sourceCountries.size());

			// Filtering always starts from the full source list, so narrowing and then widening
			// the text restores countries that were dropped.
			for (Country c : sourceCountries) {
				if (c.name.toLowerCase().contains(filterString)) {
					tmpFilteredCountries.add(c);
				}
			}

			results.values = tmpFilteredCountries;
			results.count = tmpFilteredCountries.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence charSequence,
				FilterResults filterResults) {
			// Filter calls this on the UI thread, so the list can be swapped and the views told to
			// redraw directly.
			filteredCountries = (ArrayList<Country>) filterResults.values;
			notifyDataSetChanged();
		}
	}
}
