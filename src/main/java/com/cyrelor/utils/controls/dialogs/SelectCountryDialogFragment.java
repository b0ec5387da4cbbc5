/*
 * Uses both onCreateDialog and onCreateView. The base dialog gets the title, and the inflated
 * layout becomes its content. Each change in the search field is passed to the adapter's filter.
 * Tapping a row reads that row's country from the adapter, passes its two-letter name and code to
 * the subclass's setSelectedCountry, then dismisses the dialog.
 */
package com.cyrelor.utils.controls.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrelor.utils.R;
import com.cyrelor.utils.controls.countryselector.Country;
import com.cyrelor.utils.controls.countryselector.SelectCountryAdapter;

/**
 * Country list with a search field that filters it by name. The picked country's two letter name
 * and phone code are handed to setSelectedCountry and the dialog closes.
 */
public abstract class SelectCountryDialogFragment extends DialogFragment {

    protected abstract void setSelectedCountry(String twoLetterName, String code);

    /**
     * One adapter is built per view and shared by the click handler and the search watcher, so a
     * click reads from the same, possibly filtered, rows that are shown.
     */
    private SelectCountryAdapter adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title goes on the dialog because the inflated layout carries none.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.select_country);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.country_selector, container, false);

        adapter = new SelectCountryAdapter(getActivity(), Country.getCountries(getActivity()));

        ListView countries = (ListView) view.findViewById(R.id.lvCountries);
        countries.setAdapter(adapter);
        countries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The position counts rows as currently shown, so the adapter's getItem must
                // answer from the filtered rows.
                Country country = adapter.getItem(position);
                setSelectedCountry(country.twoLetterName, country.code);
                // The choice is handed on before dismissing, so setSelectedCountry runs while the
                // fragment is still attached.
                dismiss();
            }
        });

        EditText search = (EditText) view.findViewById(R.id.etCountrySearch);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filter.filter works off the UI thread and posts its results later, so the rows
                // change shortly after each keystroke.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }
}
