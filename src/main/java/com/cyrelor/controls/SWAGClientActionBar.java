/*
 * Reads layout attributes for button texts, title, right button image, right and drawer flags and
 * a page type, then inflates its layout and shows or hides its parts to match. Page type 0 shows
 * the drawer button, 1 the left function button, 2 a search field with the left button, and 3 a
 * title with either the drawer or left button. The right button shows only when its attribute is
 * true. The drawer and left buttons share the left click listener.
 */
package com.cyrelor.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.utils.controls.PlacePredictionsAutoComplete;
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;

public class SWAGClientActionBar extends SWAGActionBar {

	public AutoCompleteTextView search;

	public SWAGClientActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// get xml attributes
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.action_bar_options, 0, 0);

		String rightButtonTextId = "", leftButtonTextId = "", titleText = "";
		Drawable rightButtonImage = null;
		Boolean rightButton = false, drawerButton = false;
		int pageType = 0;
		try {
			// Reads by styleable index, so the entry order in action_bar_options must match these
			// indices 0 to 6.
			if (attributes.hasValue(1))
				rightButton = attributes.getBoolean(1, rightButton);
			if (attributes.hasValue(2))
				drawerButton = attributes.getBoolean(2, rightButton);
			if (attributes.hasValue(3))
				rightButtonTextId = attributes.getString(3);
			if (attributes.hasValue(0))
				leftButtonTextId = attributes.getString(0);

			if (attributes.hasValue(6))
				pageType = attributes.getInt(6, pageType);

			if (attributes.hasValue(4))
				rightButtonImage = attributes.getDrawable(4);

			if (attributes.hasValue(5))
				titleText = attributes.getString(5);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Recycled in finally so the TypedArray is released even if a read throws; it must not
			// be read after this.
			attributes.recycle();
		}

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutInflater.inflate(R.layout.control_action_bar, this, true);
		// The cast requires search_view in the layout to be a PlacePredictionsAutoComplete, which
		// setIPlaceSuggestionsListener also relies on.
		search = (PlacePredictionsAutoComplete) findViewById(R.id.search_view);
		this.drawerButton = (Button) findViewById(R.id.left_button_drawer);
		this.leftFuncButton = (Button) findViewById(R.id.left_button_func);
		this.rightFuncButton = (Button) findViewById(R.id.right_button_func);

		leftFuncButton.setText(leftButtonTextId);
		rightFuncButton.setText(rightButtonTextId);

		this.leftFuncButton.setOnClickListener(this.leftButtonClickListener);
		this.rightFuncButton.setOnClickListener(this.rightButtonClickListener);
		this.drawerButton.setOnClickListener(this.leftButtonClickListener);

		switch (pageType) {
		case 0:
			// drawer button
			this.drawerButton.setVisibility(View.VISIBLE);
			this.leftFuncButton.setVisibility(View.GONE);
			break;
		case 1:
			// left func button
			this.drawerButton.setVisibility(View.GONE);
			this.leftFuncButton.setVisibility(View.VISIBLE);
			break;
		case 2:
			// search field with left func button
			this.drawerButton.setVisibility(View.GONE);
			findViewById(R.id.logo).setVisibility(View.GONE);
			this.rightFuncButton.setVisibility(View.GONE);
			this.leftFuncButton.setVisibility(View.VISIBLE);
			search.setVisibility(View.VISIBLE);
			break;
		case 3:
			// title with drawer or left func button
			findViewById(R.id.logo).setVisibility(View.GONE);
			TextView title = (TextView) findViewById(R.id.title);
			title.setVisibility(View.VISIBLE);
			title.setText(titleText);
			// Here drawerButton is the local Boolean from the attributes, shadowing the Button
			// field, which is reached through this.
			if (!drawerButton) {
				this.drawerButton.setVisibility(View.GONE);
				this.leftFuncButton.setVisibility(View.VISIBLE);
			} else {
				this.drawerButton.setVisibility(View.VISIBLE);
				this.leftFuncButton.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
		// Runs after the switch, so with the right flag true it shows the button again even in
		// page type 2, which had hidden it.
		this.rightFuncButton
				.setVisibility(rightButton ? View.VISIBLE : View.GONE);

		if (rightButtonImage != null) {
			this.rightFuncButton.setBackgroundDrawable(rightButtonImage);
		}
	}

	public void setRightButtonVisibility(int visibility) {
		this.rightFuncButton.setVisibility(visibility);
	}

	public void setIPlaceSuggestionsListener(PlacePredictionsAutoComplete.IPlaceSuggestionsListener listener) {
		((PlacePredictionsAutoComplete) search)
				.setIPlaceSuggestionsListener(listener);
	}
}
