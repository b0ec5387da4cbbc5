/*
 * Base for list-style dialogs: subclasses fill headerId, itemsId, cancelId and onItemClickListener
 * before the view is created. onViewCreated turns these into a caption, rows from a string array
 * and a cancel button. Cancelling pops the parent fragment's child back stack unless canBeCanceled
 * is false, which is also the case when cancelId is not positive.
 */
package com.cyrelor.utils.controls.dialogs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelor.utils.R;
import com.cyrelor.utils.Utils;

public class SWAGDialog extends Fragment {

    public static final String TAG = "SWAGDialog";

    /**
     * Resource ids read in onViewCreated; they must be set beforehand, e.g. in a subclass
     * constructor.
     */
    protected int headerId;
    protected int itemsId;
    protected int cancelId;

    protected Button cancelButton;

    protected ListView list;
    protected AdapterView.OnItemClickListener onItemClickListener;

    static int padding = 0;

    /**
     * Gates both the cancel button and clicks on the root view.
     */
    private boolean canBeCanceled = true;
    public boolean canBeCanceled() {
        return canBeCanceled;
    }

    protected void setCanBeCanceled(boolean can ) {
        canBeCanceled = can;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_swag, container, false);
    }

    protected void enableAllClickables(boolean enabled)
    {
        getView().setEnabled(enabled);
        list.setEnabled(enabled);
    }


    private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(canBeCanceled)
                SWAGDialog.this.getParentFragment().getChildFragmentManager().popBackStackImmediate();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Utils.hideKeyboard(getActivity(), view);

        TextView text = (TextView) view.findViewById(R.id.caption);
        text.setText(headerId);
        list = (ListView) view.findViewById(R.id.options);

        // Empty, non-selectable header that shifts every row by one: the first array string is
        // reported at position 1, not 0.
        list.addHeaderView(new View(view.getContext()), null, false);
        list.setHeaderDividersEnabled(true);

        list.setOnItemClickListener(onItemClickListener);

        // Lets subclasses adjust the list before the adapter is attached; the default does
        // nothing.
        onBeforeAdapterSet(list);

        list.setAdapter(new ArrayAdapter<String>(view.getContext(), R.layout.list_item_swag_dialog, R.id.text, view.getContext().getResources().getStringArray(itemsId)));

        cancelButton = (Button) view.findViewById(R.id.bottom_button);
        // A cancelId of 0 hides the button and turns cancelling off.
        if ( cancelId > 0) {
            cancelButton.setOnClickListener(onCancelClickListener);
            cancelButton.setText(cancelId);
        }
        else{
            cancelButton.setVisibility(View.GONE);
            setCanBeCanceled(false);

        }

        view.setOnClickListener(onCancelClickListener);
    }

    protected void onBeforeAdapterSet(ListView list)
    {}

}
