/*
 * Binds and updates the widgets of a map screen: a general map view (address, skills filter,
 * hourly-rate seek bar, work-option spinner, request-geek button), a zoomed map view (description,
 * request button) and a confirm-remote view that reuses the description and request fields. User
 * actions are forwarded to the IMapFragment given to the constructor, and the fragment calls the
 * public methods back to show progress, addresses, arrival times and schedules. The request
 * button's enabled state is derived from three flags: address found, geeks available and remote
 * order. onGeneralMapViewCreated must run before methods using its widgets, and setZoomedMapView
 * before onZoomedMapViewCreated. The zoomed and confirm-remote creation methods both assign
 * description, request_btn, request_btn_text and request_progress, so whichever ran last owns
 * them.
 */
package com.cyrelor.map;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.entities.GeekOnMap;
import com.cyrelor.utils.entities.WorkOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MapFragmentUIManager {
	/**
	 * Line limit for the zoomed-view description, enforced both by reverting edits in its
	 * TextWatcher and by swallowing Enter in its key listener.
	 */
	private static final int MAX_DESCRIPTION_LINES_COUNT = 3;
	private TextView address_text;
	private TextView skills_text;
	/**
	 * Bound by onZoomedMapViewCreated or onConfirmRemoteViewCreated; the empty check and the
	 * warning dialog read whichever view was bound last.
	 */
	EditText description;
	
	IMapFragment fragment;
	private ProgressBar address_progress;
	private SeekBar maxPriceSb;
	Spinner work_options;
	private TextView maxPriceTv;
	/**
	 * Format string with one integer argument, loaded in onGeneralMapViewCreated before the seek
	 * bar label is first formatted.
	 */
	private String max_hourly_rate;
	private ImageButton goToMyLocation;
	private ProgressBar address_progress2;
	private TextView address_text2;
	private TextView nearestGeekTextView;
	private TextView nearestGeekTextView2;
	private TextView scheduleTextView;
	private TextView scheduleTextView2;
	private ProgressBar getTimeProgress;
	ProgressBar request_progress;
	View zoomedMapView;
	View confirmRemoteView;
	
	/**
	 * Enabled state comes only from updateAvailabilityOfRequestButton and onAddressSearchStarted;
	 * visibility is toggled by onRequestStarted and onRequestFinished.
	 */
	View request_btn;
	TextView request_btn_text;
	private TextView noGeekAvailableTextView;

	private OnClickListener onAddressButtonClickListener = new OnClickListener() {
		@Override public void onClick(View v) {
			fragment.onAddressButtonClicked();
		}};
	private OnClickListener onSkillsButtonClickListener = new OnClickListener() {
		@Override public void onClick(View v) {
			fragment.onSkillsButtonClicked();
		}};
	private OnClickListener onMyLocationClick = new OnClickListener() {
		@Override public void onClick(View v) {
			fragment.onMyLocationClicked();
		}};
    private Button requestGeekButton;
    private OnClickListener requestGeekListener = new OnClickListener() {
		@Override public void onClick(View v) {
			// No specific geek is passed from this button, so the fragment receives null.
			fragment.onRequestGeek(null);
		}};
	private ProgressBar getGeeksProgress;
	public MapFragmentUIManager(final IMapFragment fragment_) {
		fragment = fragment_;
	}
	
	/**
	 * Progress runs 0..391 and is shifted by 10 to a rate of 10..401, where the top value 401
	 * stands for no limit.
	 */
	private SeekBar.OnSeekBarChangeListener maxPriceChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		@Override public void onStartTrackingTouch(SeekBar seekBar) {}
		
		@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int rateVal = progress+10;
			// Progress 391 gives 401, shown as the "all" label, and the fragment gets 999 instead
			// of 401.
			if(rateVal == 401){				
				maxPriceTv.setText(R.string.max_hourly_rate_all);
				fragment.setMaxPrice(999);				
			}
			else if(rateVal >= 400){				
				maxPriceTv.setText(String.format(max_hourly_rate, 400));
				fragment.setMaxPrice(400);
			}else{
				maxPriceTv.setText(String.format(max_hourly_rate, progress+10));
				fragment.setMaxPrice(progress+10);
			}			
		}
	};
	
	/**
	 * A description that is empty after trimming blocks the request and shows a dialog instead of
	 * calling the fragment.
	 */
	private OnClickListener onRequestClickListener = new OnClickListener() {
		@Override public void onClick(View v) {
			if (isEmptyDescription())
				showEmptyDescriptionMessage();
			else
				fragment.onRequestClicked();
		}
	};
	
	/**
	 * Must run before any method that touches the general-view widgets; the format string is
	 * loaded first because the initial label uses it.
	 */
	public void onGeneralMapViewCreated(View mapView) {	
		max_hourly_rate = mapView.getResources().getString(R.string.max_hourly_rate);
		
		address_text = (TextView)mapView.findViewById(R.id.address_text);
		address_progress = (ProgressBar)mapView.findViewById(R.id.address_progress);
		getGeeksProgress = (ProgressBar)mapView.findViewById(R.id.load_cars_progress);
		maxPriceSb = (SeekBar)mapView.findViewById(R.id.max_hourly_rate_seek);		
		// Max 391 plus the offset of 10 yields 401, the no-limit value the listener checks for.
		maxPriceSb.setMax(391);
		maxPriceSb.setProgress(90);
		maxPriceTv = (TextView)mapView.findViewById(R.id.max_hourly_rate_text);
		// The label is set by hand because the listener is attached only after setProgress, so the
		// initial value of 100 is not sent to the fragment.
		maxPriceTv.setText(String.format(max_hourly_rate, maxPriceSb.getProgress() + 10));
		maxPriceSb.setOnSeekBarChangeListener(maxPriceChangeListener);
		work_options = (Spinner)mapView.findViewById(R.id.work_options);
		mapView.findViewById(R.id.address_btn).setOnClickListener(onAddressButtonClickListener);
		mapView.findViewById(R.id.skills_btn).setOnClickListener(onSkillsButtonClickListener);
		skills_text = (TextView)mapView.findViewById(R.id.skills_text);
		
		// Work options spinner adapter
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(SWAGApp.Instance
				.getBaseContext(), R.array.work_options_array,
				R.layout.spinner_item_client_filter);		
		work_options.setAdapter(adapter);
		// Spinner positions are zero-based while values exchanged with the fragment are one-based;
		// setWorkOption and isWorkOptionRemote use the same shift.
		work_options.setSelection(WorkOptions.Both.ordinal());
		work_options.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Example: position 0 is sent as 1.
						fragment.setWorkOption(position+1);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		
		
		goToMyLocation = (ImageButton)mapView.findViewById(R.id.go_to_my_location);
		goToMyLocation.setOnClickListener(onMyLocationClick);
		
		requestGeekButton = (Button) mapView.findViewById(R.id.request_geek_button);
		requestGeekButton.setOnClickListener(requestGeekListener);
		
		nearestGeekTextView = (TextView) mapView.findViewById(R.id.nearest_geek);
		noGeekAvailableTextView = (TextView) mapView.findViewById(R.id.no_geek_available);
		scheduleTextView = (TextView) mapView.findViewById(R.id.schedule_car);
	}
	
	/**
	 * Uses the description field's context; the dialog has no title and is not dismissed by
	 * touching outside it.
	 */
	private void showEmptyDescriptionMessage() {
		AlertDialog dialog = new AlertDialog.Builder(description.getContext())
			.setMessage("Please describe your task")
			.setPositiveButton(android.R.string.ok, null)
			.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
	}
	
	/**
	 * Whitespace-only input counts as empty because of the trim.
	 */
	private boolean isEmptyDescription() {
		String s = description.getText().toString().trim();
		return TextUtils.isEmpty(s);
	}

	
	//Search started
	public void onAddressSearchStarted()
	{
		// Touches both general and zoomed widgets, so both views must be bound; the request button
		// stays disabled until updateAddressTextView reports a result.
		address_progress.setVisibility(View.VISIBLE);
		address_text.setText(R.string.searching);
		address_progress2.setVisibility(View.VISIBLE);
		address_text2.setText(R.string.searching);
		request_btn.setEnabled(false);
	}
	
	public void onSomeGeekInfoOpened(){
		requestGeekButton.setVisibility(View.INVISIBLE);
	}
	
	public void setRequestBtnText(String text){
		request_btn_text.setText(text);
	}
	
	public void setMaxPrice(int value){
		// Inverse of the listener's offset: 100 becomes progress 90. For 999 the seek bar clamps
		// to its max 391, which the listener maps back to the "all" label and 999; any change also
		// calls the listener, which echoes the value to the fragment.
		maxPriceSb.setProgress(value - 10);		
	}

	public void setWorkOption(int value) {
		work_options.setSelection(value-1);		
	}

	public void updateAddressTextView(String currentAddress)
	{
		address_progress.setVisibility(View.GONE);
		address_progress2.setVisibility(View.GONE);
		// A null address means the lookup failed; the address flag is cleared so the request
		// button stays off unless the order is remote.
		if(currentAddress != null){
			address_text.setText(currentAddress);
			address_text2.setText(currentAddress);
			setAddressFound(true);
		}else{
			address_text.setText("Couldn't find address");
			address_text2.setText("Couldn't find address");	
			setAddressFound(false);
		}
	}
	
	public void setFilterSkillBtnBold(boolean isBold) {
		skills_text.setTypeface(null, isBold ? Typeface.BOLD : Typeface.NORMAL);		
	}
	
	/**
	 * onGeeksLoadFinished may make the nearest-geek label visible through setWorkRemoteMode, so
	 * the label and button are hidden after it to win.
	 */
	public void showNoGeeksAvailable() {
		noGeekAvailableTextView.setVisibility(View.VISIBLE);
		onGeeksLoadFinished();
		noGeekAvailableTextView.setText(R.string.geeks_unavailable);
		nearestGeekTextView.setVisibility(View.INVISIBLE);
		requestGeekButton.setVisibility(View.INVISIBLE);
	}
	/**
	 * The loading state is cleared first and the label visibility fixed afterwards, so these lines
	 * override what setWorkRemoteMode set.
	 */
	public void showSomeGeekAvailableIn(long mins) {
		SWAGLogger.LogDebug("MapFragmentUIManager : mins "+mins);
		noGeekAvailableTextView.setVisibility(View.GONE);
		onGeeksLoadFinished();
		// Zero minutes hides the label; in remote mode the text is still updated but the label is
		// left as setWorkRemoteMode set it.
		if (mins == 0) {
			nearestGeekTextView.setVisibility(View.INVISIBLE);
		} else {
			if (!isWorkOptionRemote())
				nearestGeekTextView.setVisibility(View.VISIBLE);
			nearestGeekTextView.setText(Html.fromHtml(String.format(
					SWAGApp.Instance.getString(R.string.nearest_geek),
					Utils.formatMinToHoursString(mins))));
		}				
		
	}
	
	/**
	 * Zoomed-view counterpart of the nearest-geek label; zero minutes hides it, otherwise it is
	 * shown with the formatted time.
	 */
	public void setArivalTimeForSelectedGeek(long mins) {
		if (mins == 0) {
			nearestGeekTextView2.setVisibility(View.INVISIBLE);
		} else {
			nearestGeekTextView2.setVisibility(View.VISIBLE);			
			nearestGeekTextView2.setText(Html.fromHtml(String.format(
					SWAGApp.Instance.getString(R.string.selected_geek),
					Utils.formatMinToHoursString(mins))));
		}				
		
	}

	public void showRequestGeekButton() {
		requestGeekButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Requires setZoomedMapView to have been called, since every lookup goes through
	 * zoomedMapView.
	 */
	public void onZoomedMapViewCreated(){
		
		address_text2 = (TextView)zoomedMapView.findViewById(R.id.address_text2);
		address_progress2 = (ProgressBar)zoomedMapView.findViewById(R.id.address_progress2);
		zoomedMapView.findViewById(R.id.address_btn2).setOnClickListener(onAddressButtonClickListener);
		
		nearestGeekTextView2 = (TextView) zoomedMapView.findViewById(R.id.nearest_car2);
		scheduleTextView2 = (TextView) zoomedMapView.findViewById(R.id.schedule_car2);		
		
		request_progress = (ProgressBar)zoomedMapView.findViewById(R.id.request_progress);

		description = (EditText) zoomedMapView.findViewById(R.id.description);
		description.addTextChangedListener(new TextWatcher() {
			// Snapshot of the text before each edit, used to undo an edit that exceeds the line
			// limit.
			private String text;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				text = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				// If an edit pushes the field past three lines, the previous text is restored.
				if (description.getLineCount() > MAX_DESCRIPTION_LINES_COUNT)
					description.setText(text);
				// Every change is copied into the pending request, so its description tracks the
				// field as the user types.
				SWAGApp.Instance.RequestManager.getPotentialRequest().description = description.getText().toString();
			}
		});
		description.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consuming Enter on key-down once three or more lines exist stops a new line from
				// being added.
				return ((keyCode == KeyEvent.KEYCODE_ENTER) &&
						(event.getAction() == KeyEvent.ACTION_DOWN) &&
						(((EditText)v).getLineCount() >= MAX_DESCRIPTION_LINES_COUNT));
			}
		});

		zoomedMapView.findViewById(R.id.go_to_my_location2).setOnClickListener(onMyLocationClick);

		request_btn = zoomedMapView.findViewById(R.id.request_btn);
		request_btn.setOnClickListener(onRequestClickListener);
		request_btn_text = (TextView)zoomedMapView.findViewById(R.id.request_btn_text);
		
		getTimeProgress = (ProgressBar) zoomedMapView.findViewById(R.id.nearest_car_progress);
	}

	/**
	 * Must be called before onZoomedMapViewCreated
	 */
	public void setZoomedMapView(View view) {
		zoomedMapView = view;		
	}
	
	public void setConfirmRemoteView(View view) {
		confirmRemoteView = view;
	}
	
	/**
	 * Requires setConfirmRemoteView first; this field has no line limit, and empty lines are
	 * stripped only from the stored copy, not from the displayed text.
	 */
	public void onConfirmRemoteViewCreated() {
		request_progress = (ProgressBar) confirmRemoteView.findViewById(R.id.request_progress);

		description = (EditText) confirmRemoteView.findViewById(R.id.description);
		description.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = Utils.withoutEmptyLines(description.getText().toString());
				SWAGApp.Instance.RequestManager.getPotentialRequest().description = text;
			}
		});
		
		request_btn = confirmRemoteView.findViewById(R.id.request_btn);
		request_btn.setOnClickListener(onRequestClickListener);
		request_btn_text = (TextView) confirmRemoteView.findViewById(R.id.request_btn_text);
	}
	
	/**
	 * Combined by updateAvailabilityOfRequestButton; each setter recomputes the button state
	 * immediately.
	 */
	private boolean addressFound 	  = false;
	private boolean remoteOrder		  = false;
	private boolean geeksAvailable 	  = false;
	boolean isScheduled = false;
	private void setAddressFound(boolean availability) {
		addressFound = availability;
		updateAvailabilityOfRequestButton();		
	}
	
	private void setGeeksAvailable(boolean availability) {
		geeksAvailable = availability;
		updateAvailabilityOfRequestButton();		
	}
	
	public void setRemoteOrder(boolean isRemoteOrder) {
		remoteOrder = isRemoteOrder;
		updateAvailabilityOfRequestButton();
	}
	
	private void updateAvailabilityOfRequestButton() {

		// Example: address found but no geeks and not remote gives false; a remote order gives
		// true regardless of the other two.
		boolean available = (addressFound && geeksAvailable) || remoteOrder; 
					
		SWAGLogger.Log(
				MapFragmentUIManager.class.getSimpleName(), 
				"RequestButton available = "+available+
				", addressFound = "+addressFound+
				", geeksAvailable = "+geeksAvailable+
				", WorkPlace = "+WorkOptions.fromInteger(SWAGApp.Instance.RequestManager.getPotentialRequest().WorkPlace).name());
		

		// request_btn must already be bound by onZoomedMapViewCreated or
		// onConfirmRemoteViewCreated.
		request_btn.setEnabled(available);		
	}
	
	public String getDisplayedAddress()
	{
		return address_text.getText().toString();
	}
	
	/**
	 * Callbacks the manager uses to forward widget events; setWorkOption receives the one-based
	 * value, and setMaxPrice receives 10..400 or 999.
	 */
	public interface IMapFragment{
		void setMaxPrice(int val);
		void onAddressButtonClicked();
		void onSkillsButtonClicked();
		void setWorkOption(int selectedItemPosition);
		void onMyLocationClicked();
		void onRequestClicked();
		void onRequestGeek(GeekOnMap clientInfo);
	}
	public void onRequestStarted() {
		request_btn.setVisibility(View.INVISIBLE);
		request_progress.setVisibility(View.VISIBLE);		
	}

	/**
	 * When true, the button stays hidden and only the progress indicator is removed.
	 */
	public void onRequestFinished(boolean priceNotChanged){
		if(!priceNotChanged)
			request_btn.setVisibility(View.VISIBLE);
		request_progress.setVisibility(View.INVISIBLE);		
	}

	/**
	 * Hides the request-geek button and both status labels while geeks load.
	 */
	public void onGeeksLoadStarted() {
		SWAGLogger.Log(MapFragmentUIManager.class.getSimpleName(),"onGeeksLoadStarted");
        
        requestGeekButton.setVisibility(View.INVISIBLE);
		nearestGeekTextView.setVisibility(View.INVISIBLE);
		noGeekAvailableTextView.setVisibility(View.GONE);
		getGeeksProgress.setVisibility(View.VISIBLE);	
	}

	public void onGeeksLoadFinished() {
		getGeeksProgress.setVisibility(View.INVISIBLE);	
		setWorkRemoteMode(isWorkOptionRemote());
	}

	public void onNearestGeekTimeRequestStarted() {
		SWAGLogger.Log(MapFragmentUIManager.class.getSimpleName(),"onNearestGeekTimeRequestStarted");		
		nearestGeekTextView2.setVisibility(View.INVISIBLE);
		getTimeProgress.setVisibility(View.VISIBLE);
		// Arrival time is unknown while loading, so the availability flag is cleared, which can
		// disable the request button.
		setGeeksAvailable(false);
	}

	public void onNearestGeekTimeRequestFinished(Long mins, boolean geekIsSelected) {
		getTimeProgress.setVisibility(View.INVISIBLE);
		// Null minutes means no geek was found; any value marks geeks as available.
		if (mins == null) {
			setGeeksAvailable(false);
		} else {
			nearestGeekTextView2.setVisibility(isWorkOptionRemote() ? View.GONE : View.VISIBLE);
			setGeeksAvailable(true);
			setArivalTimeForSelectedGeek(mins);
		}
	}
	/**
	 * Switches both views from arrival-time labels to the schedule labels, hides the no-geek
	 * message, relabels the request button and shows the request-geek button.
	 */
	@SuppressLint("SimpleDateFormat") 
	public void setScheduledTime(Calendar timeScheduled) {		 
		isScheduled = true;

		scheduleTextView.setVisibility(View.VISIBLE);
		nearestGeekTextView.setVisibility(View.GONE);
		
		scheduleTextView2.setVisibility(View.VISIBLE);
		nearestGeekTextView2.setVisibility(View.GONE);
		
		SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy    hh:mm a");
		String formatedDate = formatter.format(timeScheduled.getTime());
		
		// don't show 'No geeks available'
		noGeekAvailableTextView.setVisibility(View.GONE);
		
		request_btn_text.setText(R.string.schedule);
		
		showRequestGeekButton();
	}

	/**
	 * Requires both general and zoomed views to be bound; non-remote mode shows both arrival
	 * labels whether or not a time is known.
	 */
	public void setWorkRemoteMode(boolean isWorkRemote) {
		SWAGLogger.Log(MapFragmentUIManager.class.getSimpleName(), "setWorkRemoteMode "+isWorkRemote);
		if (isWorkRemote) {
			nearestGeekTextView.setVisibility(View.GONE);
			nearestGeekTextView2.setVisibility(View.GONE);
		} else {
			nearestGeekTextView.setVisibility(View.VISIBLE);
			nearestGeekTextView2.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isWorkOptionRemote() {
		// Uses the same one-based shift as the spinner listener, comparing position + 1 with the
		// Remote value.
		return work_options.getSelectedItemPosition() + 1 == WorkOptions.Remote.getValue();
	}
}
