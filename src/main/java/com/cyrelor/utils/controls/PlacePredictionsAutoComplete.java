/*
 * Extends AutoCompleteTextView into a single-line search box that suggests places from a
 * PlacesAutoCompleteAdapter once two characters are typed, and reports user actions to an optional
 * IPlaceSuggestionsListener. Picking a suggestion writes its description into the field and passes
 * its reference to the listener. Pressing Enter hands the typed text to the listener's search, and
 * every text change is forwarded too. A clear icon sits in the right compound drawable slot, shown
 * only while there is text and hiding is off, and a tap over that slot empties the field.
 */
package com.cyrelor.utils.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.cyrelor.utils.R;
import com.cyrelor.utils.places.PlacesAutoCompleteAdapter;

import java.util.HashMap;

public class PlacePredictionsAutoComplete extends AutoCompleteTextView
{
    /**
     * Optional; every callback checks it for null, so the control works without a listener.
     */
    IPlaceSuggestionsListener listener;
    /**
     * Shown as the right compound drawable; setCompoundDrawables needs bounds on it, which init
     * and setImageX set.
     */
    Drawable imgX = getResources().getDrawable(R.drawable.ic_clear_search);
    /**
     * Read only by manageClearButton, so a change made through hideImageX shows on the next text
     * change.
     */
    boolean hideClearButton = false;

    public interface IPlaceSuggestionsListener
    {
        void displaySelectedLocation(String reference);
        void onLocationTextChange(CharSequence text);
        void searchForLocation(String keyWord);
    }

    public PlacePredictionsAutoComplete(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public void setIPlaceSuggestionsListener(IPlaceSuggestionsListener aListener)
    {
        listener = aListener;
    }

    /**
     * Swaps the clear icon and gives it its intrinsic bounds; an icon already on screen stays
     * until manageClearButton next runs.
     */
    public void setImageX(int imgXId)
    {
        imgX = getResources().getDrawable(imgXId);
        imgX.setBounds(0, 0, imgX.getIntrinsicWidth(), imgX.getIntrinsicHeight());
    }

    public void hideImageX(boolean hide)
    {
        hideClearButton = hide;
    }

    private void init()
    {
        setDropDownVerticalOffset(0);
        setSingleLine();
        setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Suggestions are filtered only after two characters have been typed.
        setThreshold(2);
        setEllipsize(TextUtils.TruncateAt.END);
        imgX.setBounds(0, 0, imgX.getIntrinsicWidth(), imgX.getIntrinsicHeight());
        manageClearButton();
        setAdapter(new PlacesAutoCompleteAdapter(getContext(),
                android.R.layout.simple_expandable_list_item_1));

        setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId)
            {
                // Each adapter item is expected to be a map holding description and reference
                // keys.
                HashMap<String,String> hm =(HashMap<String,String>)
                        adapterView.getItemAtPosition(position);
                String reference    = hm.get("reference");
                String description  = hm.get("description");
                // setText also fires the text watcher, so the listener gets onLocationTextChange
                // before displaySelectedLocation.
                setText(description);

                if(listener != null)
                    listener.displaySelectedLocation(reference);
            }
        });

        setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_ENTER:
                        // Search fires once, on key release; returning true for both down and up
                        // consumes Enter so the default editor action does not run as well.
                        if (event.getAction() == KeyEvent.ACTION_UP && listener != null)
                        {
                            listener.searchForLocation(getText().toString());

                            dismissDropDown();
                        }
                        return true;
                }
                return false;
            }
        });

        addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count)
            {
                manageClearButton();

                if(listener != null)
                    listener.onLocationTextChange(s);
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {}
            public void afterTextChanged(Editable s)
            {}
        });

        setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                PlacePredictionsAutoComplete et = PlacePredictionsAutoComplete.this;

                // Index 2 is the right drawable; with no clear icon shown, touches pass straight
                // through.
                if (et.getCompoundDrawables()[2] == null)
                    return false;

                if (event.getAction() != MotionEvent.ACTION_UP)
                    return false;

                // A tap hits the icon when its x lies within the icon's width just inside the
                // right padding; e.g. width 500, padding 20 and icon 48 means x above 432.
                if (event.getX() > et.getWidth() - et.getPaddingRight()
                        - imgX.getIntrinsicWidth())
                {
                    et.setText("");
                    removeClearButton();
                }

                // Returning false leaves normal touch handling, such as cursor placement, to the
                // view.
                return false;
            }
        });
    }

    void manageClearButton()
    {
        if(hideClearButton || getText().toString().equals(""))
            removeClearButton();
        else
            addClearButton();
    }

    /**
     * The cast holds only while the adapter is the PlacesAutoCompleteAdapter set in init.
     */
    public void setAreaType(PlacesAutoCompleteAdapter.AreaType type)
    {
        ((PlacesAutoCompleteAdapter)getAdapter()).setAreaType(type);
    }

    public void setContentType(PlacesAutoCompleteAdapter.ContentType type)
    {
        ((PlacesAutoCompleteAdapter)getAdapter()).setContentType(type);
    }

    void addClearButton()
    {
        // Keeps the left, top and bottom drawables and replaces only the right one.
        this.setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                imgX,
                getCompoundDrawables()[3]);
    }

    void removeClearButton()
    {
        this.setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                null,
                getCompoundDrawables()[3]);
    }
}
