/*
 * A TextView showing a sentence with two tappable phrases, a terms phrase and a privacy phrase,
 * each colored blue and opening AcWebView with its own page passed under the extra_url key. init
 * builds this from string resources at construction, and setSpanText rebuilds it from caller-given
 * strings and replaces the text. Both set white text and attach LinkMovementMethod, which the
 * clickable spans need in order to receive taps.
 */
package com.cyrelor.utils.controls;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyrelor.utils.R;
import com.cyrelor.utils.activities.AcWebView;

public class TermsAndConditionsTextView extends TextView
{

	public TermsAndConditionsTextView(Context context)
	{
		super(context);
		init();
	}

	public TermsAndConditionsTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TermsAndConditionsTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// Padding values are raw pixels, not scaled for density.
		setPadding(40, 10, 40, 10);
		final String entireTermsAndConditionsText = getContext().getString(R.string.terms_and_conditions_entire);
		final String termsAndConditions = getContext().getString(R.string.terms_and_conditions);
		final String privacyPolicy = getContext().getString(R.string.privacy_policy);
		setTextColor(getContext().getResources().getColor(
					 R.color.swagWhite));

		// The spans are attached to this SpannableString first, then the whole text is set at
		// once.
		SpannableString stringToSpan = new SpannableString(entireTermsAndConditionsText);
		TextView tvTermsAndPrivacy = this;
		// Without this movement method the ClickableSpan onClick calls never fire.
		tvTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

		ClickableSpan clickableSpanTerms = new ClickableSpan()
		{
			@Override
			public void onClick(View textView)
			{
				// The activity is started from the view's context, and the page address travels in
				// the extra_url extra.
				Intent intent = new Intent(getContext(), 
						AcWebView.class);
				intent.putExtra("extra_url",
						"http://www.legal-pages.example/terms.htm");
				getContext().startActivity(intent);
			}
		};

		// Despite their names, the two indices are the start and end of the current span; e.g. the
		// text Accept Terms and Privacy with phrase Terms gives 7 and 12.
		int indexOfTermsAndConditions = entireTermsAndConditionsText.indexOf(termsAndConditions);
		int indexOfPrivacyPolicy = entireTermsAndConditionsText.indexOf(termsAndConditions) + termsAndConditions.length();
		// Each phrase must occur in the whole text, and only its first occurrence is linked.
		stringToSpan.setSpan(clickableSpanTerms, indexOfTermsAndConditions, indexOfPrivacyPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The blue color comes from this separate span over the same range as the link.
		stringToSpan.setSpan(new ForegroundColorSpan(getContext().getResources()
							 .getColor(R.color.swagBlueColor)), indexOfTermsAndConditions, indexOfPrivacyPolicy, 0); // Span to set text color

		ClickableSpan clickableSpanPrivacy = new ClickableSpan()
		{
			@Override
			public void onClick(View textView)
			{
				Intent intent = new Intent(getContext(),
										   AcWebView.class);
				intent.putExtra("extra_url", "http://www.legal-pages.example/privacypolicy.htm");
				getContext().startActivity(intent);
			}
		};

		// The same two variables are reused for the privacy phrase; in the example above, Privacy
		// gives 17 and 24.
		indexOfTermsAndConditions = entireTermsAndConditionsText.indexOf(privacyPolicy);
		indexOfPrivacyPolicy = entireTermsAndConditionsText.indexOf(privacyPolicy) + privacyPolicy.length();
		stringToSpan.setSpan(clickableSpanPrivacy, indexOfTermsAndConditions, indexOfPrivacyPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		stringToSpan.setSpan(new ForegroundColorSpan(getContext().getResources()
							 .getColor(R.color.swagBlueColor)), indexOfTermsAndConditions, indexOfPrivacyPolicy, 0); // Span to set text color
		tvTermsAndPrivacy.setText(stringToSpan);
	}

	/**
	 * Same span building as init but from the given strings, and padding is left as it is; each
	 * given phrase must appear in aEntireText.
	 */
	public void setSpanText(String aEntireText, String aTermsString, String aPrivacyString)
	{
		final String entireTermsAndConditionsText = aEntireText;
		final String termsAndConditions = aTermsString;
		final String privacyPolicy = aPrivacyString;
		
		setTextColor(getContext().getResources().getColor(R.color.swagWhite));
		
		SpannableString stringToSpan = new SpannableString(entireTermsAndConditionsText);
		TextView tvTermsAndPrivacy = this;
		tvTermsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
		
		ClickableSpan clickableSpanTerms = new ClickableSpan()
		{
			@Override
			public void onClick(View textView)
			{
				Intent intent = new Intent(getContext(), AcWebView.class);
				intent.putExtra("extra_url", "http://www.legal-pages.example/terms.htm");
				getContext().startActivity(intent);
			}
		};

		int indexOfTermsAndConditions = entireTermsAndConditionsText.indexOf(termsAndConditions);
		int indexOfPrivacyPolicy = entireTermsAndConditionsText.indexOf(termsAndConditions) + termsAndConditions.length();
		stringToSpan.setSpan(clickableSpanTerms, indexOfTermsAndConditions, indexOfPrivacyPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		stringToSpan.setSpan(new ForegroundColorSpan(getContext().getResources()
							 .getColor(R.color.swagBlueColor)), indexOfTermsAndConditions, indexOfPrivacyPolicy, 0); // Span to set text color

		ClickableSpan clickableSpanPrivacy = new ClickableSpan()
		{
			@Override
			public void onClick(View textView)
			{
				Intent intent = new Intent(getContext(), AcWebView.class);
				intent.putExtra("extra_url", "http://www.legal-pages.example/privacypolicy.htm");
				getContext().startActivity(intent);
			}
		};

		indexOfTermsAndConditions = entireTermsAndConditionsText.indexOf(privacyPolicy);
		indexOfPrivacyPolicy = entireTermsAndConditionsText.indexOf(privacyPolicy) + privacyPolicy.length();
		stringToSpan.setSpan(clickableSpanPrivacy, indexOfTermsAndConditions, indexOfPrivacyPolicy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		stringToSpan.setSpan(new ForegroundColorSpan(getContext().getResources()
							 .getColor(R.color.swagBlueColor)), indexOfTermsAndConditions, indexOfPrivacyPolicy, 0); // Span to set text color
		// Replaces any text set earlier, including the one built in init.
		tvTermsAndPrivacy.setText(stringToSpan);
		
	}


}
