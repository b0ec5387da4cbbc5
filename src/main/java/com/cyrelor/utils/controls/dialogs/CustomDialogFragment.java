/*
 * Builds a generic dialog body from arguments stored at creation: either resource ids or literal
 * strings for the header and text, plus an optional bottom button and an optional list of options.
 * onViewCreated reads whichever key form is present and wires the button or list only when its
 * argument exists. Clicks are forwarded, with the tag, to the nearest parent implementing
 * ICustomDialogHolder found through getParent; with no such parent a click does nothing.
 */
package com.cyrelor.utils.controls.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.R;

public class CustomDialogFragment extends FragmentBase {

    /**
     * Callbacks a host implements; each receives the dialog's tag so one host can tell several
     * dialogs apart.
     */
    public interface ICustomDialogHolder {
        void onNegativeButtonClicked(String tag);

        void onOptionsButtonClicked(String tag, int optionNum);
    }

    /**
     * Ids by position: header, text, bottom button text, options array. Entering the switch at
     * resids.length and falling through means three ids store bottombuttontext, text and header,
     * while zero ids or more than four store nothing. A zero id is skipped, so its view falls back
     * to the string key, which this factory never sets.
     */
    public static CustomDialogFragment newInstance(Integer... resids) {
        CustomDialogFragment f = new CustomDialogFragment();
        Bundle bundle = new Bundle();

        // store the given resource ids as arguments; cases fall through on purpose
        switch (resids.length) {
            case 4:
                if (resids[3] != 0)
                    bundle.putInt("optionsarray", resids[3]);
            case 3:
                if (resids[2] != 0)
                    bundle.putInt("bottombuttontext", resids[2]);
            case 2:
                if (resids[1] != 0)
                    bundle.putInt("text", resids[1]);
            case 1:
                if (resids[0] != 0)
                    bundle.putInt("header", resids[0]);
        }
        f.setArguments(bundle);
        return f;
    }

    /**
     * Uses keys with an "_s" suffix; the bottom button is always shown, because its key is added
     * even when button is null.
     */
    public static CustomDialogFragment newInstance(String header, String text, String button) {
        CustomDialogFragment f = new CustomDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("bottombuttontext_s", button);
        bundle.putString("text_s", text);
        bundle.putString("header_s", header);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Tag passed to the holder callbacks; normally the fragment tag, but replaced in onViewCreated
     * for one header.
     */
    private String tag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_custom_dialog, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        tag = getTag();

        Bundle args = getArguments();
        if (args.containsKey("header")) {
            int headerResId = args.getInt("header");
            ((TextView) view.findViewById(R.id.header)).setText(headerResId);
            // A dialog built with the what_do_you_think header reports that string as its tag,
            // whatever tag it was added under.
            if (headerResId == R.string.what_do_you_think) {
                tag = getResources().getString(R.string.what_do_you_think);
            }
        } else {
            ((TextView) view.findViewById(R.id.header)).setText(args
                    .getString("header_s"));
        }

        if (args.containsKey("text")) {
            int textResId = args.getInt("text");
            ((TextView) view.findViewById(R.id.text)).setText(textResId);
        } else {
            ((TextView) view.findViewById(R.id.text)).setText(args
                    .getString("text_s"));
        }

        // The button is only made visible and wired when either form of its text was supplied.
        if (args.containsKey("bottombuttontext")
                || args.containsKey("bottombuttontext_s")) {
            Button upperButton = (Button) view.findViewById(R.id.bottom_button);

            upperButton.setVisibility(View.VISIBLE);
            if (args.containsKey("bottombuttontext")) {

                int bottombuttontextResId = getArguments().getInt(
                        "bottombuttontext");
                upperButton.setText(bottombuttontextResId);
            } else
                upperButton.setText(args.getString("bottombuttontext_s"));
            upperButton.setOnClickListener(onBottomButtonClicked);
        }
        // Only the resource-id factory can supply this key, so string-built dialogs never show a
        // list.
        if (args.containsKey("optionsarray")) {
            ListView list = (ListView) view.findViewById(R.id.options_list);
            int optionsarrayResTd = getArguments().getInt("optionsarray");
            list.setVisibility(View.VISIBLE);
            // Each array string becomes one row, and the clicked row's position is what
            // onOptionsButtonClicked receives, e.g. 0 for the first string.
            list.setAdapter(new ArrayAdapter<String>(getActivity(),
                    R.layout.list_item_popup_dialog, R.id.text, getResources()
                    .getStringArray(optionsarrayResTd)));
            list.setOnItemClickListener(onOptionItemClicked);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    private View.OnClickListener onBottomButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ICustomDialogHolder container = getParent(ICustomDialogHolder.class);
            if (container != null)
                container.onNegativeButtonClicked(tag);
        }
    };
    private AdapterView.OnItemClickListener onOptionItemClicked = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            ICustomDialogHolder container = getParent(ICustomDialogHolder.class);
            if (container != null)
                container.onOptionsButtonClicked(tag, position);
        }
    };
}
