/*
 * Company search field built on AutoCompleteTextView. Once two characters are typed, its adapter's
 * filter asks the web service for matching companies on a worker thread and publishes them as
 * dropdown rows that show each company's name. Picking a row stores that Company as the current
 * selection, and any later edit that makes the text differ from its name drops the selection
 * again. The text watcher adds or removes a right-side clear drawable whenever the text changes,
 * and a touch listener clears the field when a release lands on that drawable.
 */
package com.cyrelor.utils.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.Company;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import java.util.ArrayList;

import okhttp3.Response;

public class AutoCompleteCompanyInputView extends AutoCompleteTextView {

    //region variables

    private Drawable mClearBtn;

    /**
     * True hides the clear drawable even when there is text. init sets it to true, so the button
     * stays off until showClearButton(true) is called and the text next changes.
     */
    private boolean isNeedHideClearButton = false;

    private Company selectedItem;

    //endregion

//region property
public Company getCurrentSelectedCompany(){
    // Null until a suggestion is picked. It is reset to null once the text no longer matches the
    // picked company's name.
    return selectedItem;
}
    //endregion

    //region constructors

    public AutoCompleteCompanyInputView(Context context) {
        super(context);
        init();
    }   public AutoCompleteCompanyInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoCompleteCompanyInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    //endregion

    //region private methods

    private void init() {

        // Drawable used as the "x" clear button
        mClearBtn = getResources().getDrawable(R.drawable.ic_clear_search);

        // Initial hidden x
        showClearButton(false);

        // Show the dropdown directly below the input field
        setDropDownVerticalOffset(0);

        // Keep the input on a single line
        setSingleLine();

        // Show the search action on the keyboard
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        // Suggestions start after two characters
        setThreshold(2);
        setEllipsize(TextUtils.TruncateAt.END);

        // setCompoundDrawables draws a drawable with its own bounds, so they are set to the
        // intrinsic size here; without this the button would be drawn with zero size.
        mClearBtn.setBounds(0, 0, mClearBtn.getIntrinsicWidth(), mClearBtn.getIntrinsicHeight());
        // Because init just set the hide flag, this call removes any right drawable rather than
        // showing one.
        manageClearButton();
        this.setAdapter(new AutoCompleteCompanyAdapter(getContext(), android.R.layout.simple_expandable_list_item_1));

        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adView, View v, int position, long id) {
                // The text is set before the pick is stored. The text watcher fires during setText
                // and compares against the previous pick, and afterwards the new pick matches the
                // text exactly.
                Company company = (Company) adView.getItemAtPosition(position);
                setText(company.Name);
                selectedItem = company;
            }
        });
        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, including clearing, drops the pick unless the text still equals the
                // picked name exactly, with case counted.
                if (selectedItem != null && !s.toString().equals(selectedItem.Name)) {
                    selectedItem = null;
                }
                manageClearButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                // Index 2 is the right compound drawable; when it is absent the button is hidden
                // and touches are ignored.
                if (getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // The hit area is the drawable's width measured in from the right padding. With
                // width 500, right padding 20 and a 48 px drawable, a release at x above 432
                // clears the field.
                if (event.getX() > getWidth() - getPaddingRight() - mClearBtn.getIntrinsicWidth()) {

                    setText("");
                    removeClearButton();
                }
                // Always returns false, so the field's normal touch handling still runs.
                return false;
            }
        });
    }

    //endregion

    //region public methods

    public void showClearButton(boolean isNeedToShow) {
        // Only sets the flag; the drawable is added or removed on the next text change.
        isNeedHideClearButton = !isNeedToShow;
    }

    /**
     * Replaces the clear drawable for later shows; a drawable already on screen stays until the
     * next text change adds it again.
     */
    public void setImageX(int imageId) {
        mClearBtn = getResources().getDrawable(imageId);
        mClearBtn.setBounds(0, 0, mClearBtn.getIntrinsicWidth(), mClearBtn.getIntrinsicHeight());
    }

    private void manageClearButton() {
        /**
         *  Show the x only when allowed and the text is not empty
         */
        if (!isNeedHideClearButton && !this.getText().toString().equals("")) {
            addClearButton();
        } else {
            removeClearButton();
        }
    }

    private void addClearButton() {
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                mClearBtn,
                getCompoundDrawables()[3]);
    }

    private void removeClearButton() {
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                null,
                getCompoundDrawables()[3]);
    }

    //endregion

    //region private AutoCompleteCompanyAdapter

    private static class AutoCompleteCompanyAdapter extends ArrayAdapter<Company> implements Filterable {
        /**
         * The last published results; null before the first filtering pass and whenever a pass
         * produced no values.
         */
        private ArrayList<Company> resultList;

        public AutoCompleteCompanyAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            // A null list counts as zero, so the dropdown shows nothing until results arrive.
            return resultList == null ? 0 : resultList.size();
        }

        @Override
        public Company getItem(int index) {
            // Reads resultList directly rather than ArrayAdapter's own storage, which this class
            // never fills.
            return resultList.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            if (resultList != null && position < resultList.size()) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(android.R.layout.simple_list_item_1, null);
                } else {
                    v = convertView;
                }
                TextView descriptionTextView = (TextView) v.findViewById(android.R.id.text1);
                descriptionTextView.setText(resultList.get(position).Name);
            }
            return v;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // Matches the threshold of two set in init; shorter input yields an empty
                    // result with a count of zero.
                    if (constraint != null && constraint.length() >= 2) {
                        try {
                            // Runs on the filter's worker thread, so the blocking request does not
                            // stall the UI; the typed text is appended as the search parameter.
                            Response response = WebServiceInteraction.makeGetRequestWithToken("/api/Company/GetCompaniesByFilter", "&search=" + constraint);
                            ServerResponse.CompanyFilterServerResponse parced =
                                    (ServerResponse.CompanyFilterServerResponse)
                                            ServerResponse.CompanyFilterServerResponse.parseServerResponse(response, ServerResponse.CompanyFilterServerResponse.class, true);
                            if (parced != null) {
                                // A parsed response supplies both the values and the count from
                                // its Data list.
                                filterResults.values = parced.Data;
                                filterResults.count = parced.Data.size();
                            }
                        } catch (Exception ex) {
                            // Failures are logged and leave the results empty, so the dropdown
                            // shows nothing.
                            SWAGLogger.Error(ex);
                        }

                    }
                    return filterResults;
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread; a pass that produced no values sets resultList to
                    // null.
                    resultList = results == null ? null : (ArrayList<Company>) results.values;
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        // When there are no rows, observers are told the data is invalid instead
                        // of just changed.
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }

    //endregion
}
