/*
 * Shows a count with more and less buttons that step it by one; the TextView text itself holds the
 * value, which getIntValue reads back. The count starts at 0 with less disabled, and less is
 * disabled again whenever a decrement reaches 0, so the buttons alone never take it below zero.
 */
package com.cyrelor.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.R;

public class NumberPicker extends LinearLayout {

	View moreButton, lessButton;
	TextView amountTextView;

	public NumberPicker(Context context, AttributeSet attrs) {

		super(context, attrs);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutInflater.inflate(R.layout.control_number_picker, this, true);

		this.moreButton = findViewById(R.id.more);
		this.lessButton = findViewById(R.id.less);
		this.amountTextView = (TextView) findViewById(R.id.amount);

		this.amountTextView.setText("0");
		this.lessButton.setEnabled(false);

		// The listener fields are already set here, because field initializers run right after
		// super() and before the rest of the constructor body.
		this.moreButton.setOnClickListener(this.onMoreClicked);
		this.lessButton.setOnClickListener(this.onLessClicked);
	}

	public int getIntValue() {
		// Parses the displayed text, so any text set from outside must be a plain integer or this
		// throws NumberFormatException.
		return Integer.valueOf(this.amountTextView.getText().toString());
	}

	private View.OnClickListener onMoreClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int amount = getIntValue();
			amountTextView.setText(String.valueOf(++amount));
			lessButton.setEnabled(true);
		}
	};

	private View.OnClickListener onLessClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int amount = getIntValue();

			amountTextView.setText(String.valueOf(--amount));

			if (amount == 0)
				lessButton.setEnabled(false);
		}
	};

}
