/*
 * An abstract contact screen. Subclasses supply the send and call behaviour by filling onSend and
 * onCall in two abstract hooks, which onViewCreated calls before wiring the buttons. The fragment
 * turns the FAQ word in a sentence into a link that opens a web page in AcWebView. It reports the
 * screen to analytics on each start. The left action-bar button toggles the host's drawer. Closing
 * a transparent message pops it from the child fragment stack.
 */
package com.cyrelor.utils.controls.contactus;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.cyrelor.utils.DrawerFragmentBase;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.activities.AcWebView;
import com.cyrelor.utils.activities.IDrawerActivity;
import com.cyrelor.utils.controls.TransparentMessageFragment;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;

public abstract class ContactUsFragment extends DrawerFragmentBase implements IActionBarContainer,
		TransparentMessageFragment.ITransparentMessageContainer
{
	@SuppressWarnings("unused")
	public final static String TAG = "ContactUsFragment";

	public SWAGActionBar actionBar;

	public EditText bodyEditText;

	public Spinner subjects;

	public Button send;

	public Button call;

	public ProgressBar progress;
	
	/**
	 * Filled by setOnSendClickListener. If it is still null, the send button gets no listener.
	 */
	public View.OnClickListener onSend;
	
	/**
	 * Filled by setOncallClickListener. If it is still null, the call button gets no listener.
	 */
	public View.OnClickListener onCall;

	/**
	 * Asks for the best enabled provider under fine-accuracy criteria and returns its cached last
	 * fix. It returns null when no provider is enabled or no fix is cached, and it never requests
	 * a new location.
	 */
	public LatLng getLastLocation()
	{
		LatLng result = null;

		LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		String provider = lm.getBestProvider(crit, true);
		Location loc = provider != null ? lm.getLastKnownLocation(provider) : null;

		if (loc != null)
		{
			result = new LatLng(loc.getLatitude(), loc.getLongitude());
		}

		return result;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		//record for analytics
		((SWAGUtilsApp)getActivity().getApplication()).sendTracker("Contact Us");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_contact_us, container,
				false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{	
		// The hooks must run first, because the send and call buttons below read onSend and onCall
		// while being wired.
		setOncallClickListener();
		
		setOnSendClickListener();
		
		TextView faq = (TextView) view.findViewById(R.id.faq);
		organizeFAQ(faq);
		
		bodyEditText = (EditText) view.findViewById(R.id.email_body);
		subjects = (Spinner) view.findViewById(R.id.subjects_spinner);
		progress = (ProgressBar) view.findViewById(R.id.progress);

		send = (Button) view.findViewById(R.id.send);
		send.setOnClickListener(onSend);

		call = (Button) view.findViewById(R.id.care);
		call.setOnClickListener(onCall);
	}
	
	/* Sets the specific behaviour for each activity */
	public abstract void setOnSendClickListener();
	
	/* Sets the specific behaviour for each activity */
	public abstract void setOncallClickListener();
	
	/*
	 * Sets a clickable span in the string found on the layout, making part of the string into a
	 * link. 
	 */
	void organizeFAQ (TextView faq) {
		Context context = faq.getContext();

		// This text must contain the faqs string. Otherwise indexOf gives -1 and setSpan throws.
		// For example, "Check out our FAQs" with "FAQs" gives start 14 and end 18.
		String entireCheckOutText = context.getString(R.string.entire_check_out);

		String faqs = context.getString(R.string.faqs);		
		
		SpannableString stringToSpan = new SpannableString(entireCheckOutText);
		// Without LinkMovementMethod, taps on the ClickableSpan would not be delivered.
		faq.setMovementMethod(LinkMovementMethod.getInstance());
		
		/*
		 * FAQ span. Opens the FAQ page in the in-app web view.
		 */
		ClickableSpan clickableSpanTerms = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				Intent intent = new Intent(getActivity(), AcWebView.class);
				intent.putExtra("extra_url", 
						"https://help.example/hc/");
				startActivity(intent);
			}
		};

		int spanStart = entireCheckOutText.indexOf(faqs);
		int spanEnd = entireCheckOutText.indexOf(faqs) + faqs.length();

		// Only the first occurrence of the faqs text becomes a link. EXCLUSIVE_EXCLUSIVE keeps the
		// span from growing over text inserted at its edges.
		stringToSpan.setSpan(clickableSpanTerms, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		stringToSpan.setSpan(new UnderlineSpan(), spanStart, spanEnd, 0);
		
		faq.setText(stringToSpan);
	};

	@Override
	public void onLeftButtonClicked()
	{
		// When getParent finds no IDrawerActivity, the tap does nothing.
		IDrawerActivity activity = getParent(IDrawerActivity.class);
		if (activity != null)
		{
			activity.switchDrawer();
		}
	}

	@Override
	public void onRightButtonClicked()
	{
		// Not used in this context
	}

	@Override
	public boolean onMessageClose()
	{
		// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry named
		// "TransparentMessageFragment" is popped together with every entry above it.
		getChildFragmentManager().popBackStackImmediate(
				"TransparentMessageFragment", 1);
		return false;
	}
}
