/*
 * Rating screen for the geek of the pending request in SWAGApp's RequestManager. onViewCreated
 * shows the name and prompt from that request and keeps submit disabled until a rating above zero
 * is chosen. The photo loads in two steps: a background task fetches the image hash, then Picasso
 * loads the URL built from the geek ID and that hash, with a default avatar on error. Submit
 * passes the rating and any "Skills" IDs from the arguments to the nearest IGeekRatesScreenHolder
 * parent.
 */
package com.cyrelor.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.SWAGClientAsyncTask;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.PicassoCache;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.ImageModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;

public class GeekRatesFragment extends FragmentBase
{
	ProgressBar progress_geek_photo;
	ImageView geekPhoto;
	Button submit;
	RatingBar ratingBar;
	
	@Override
	public void onStart()
	{
		super.onStart();
		((SWAGUtilsApp)this.getActivity().getApplication()).sendTracker("Rate Geek");	
	}
	
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		SWAGLogger.LogDebug("in GeekRatesFragment");
		return inflater.inflate(R.layout.fragment_map_geek_rates, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Requires a pending request with a geek by the time the view is created.
		String dirverName = SWAGApp.Instance.RequestManager.getPendingRequest().Geek.FirstName;
		
		TextView name = (TextView) view.findViewById(R.id.geek_name); 
		name.setText(dirverName);
							
		TextView underRate = (TextView) view.findViewById(R.id.under_rate);
		// The prompt string is a format pattern, with the geek's first name inserted as its
		// argument.
		underRate.setText(String.format(getString(R.string.rate_undertext), dirverName));
					
		submit = (Button) view.findViewById(R.id.submit_btn);
		submit.setOnClickListener(onSubmitClickListener);
		
		progress_geek_photo = (ProgressBar) view.findViewById(R.id.progress_geek_photo);
		geekPhoto = (ImageView) view.findViewById(R.id.geek_photo);
						
		ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		ratingBar.setOnRatingBarChangeListener(onRatingBarChangeListener);
		// Starts disabled; the rating listener enables it once the rating is above zero.
		submit.setEnabled(false);
	
		super.onViewCreated(view, savedInstanceState);	
		
		runGetGeekPhotoTask();
	}
		
	private void runGetGeekPhotoTask()
	{
		// When offline no task runs, and the photo views keep their layout state.
		if (SWAGApp.Instance.checkInternetConnection(getActivity()))
		{
			new SWAGClientAsyncTask<Void, String>(this)
			{
				@Override
				public void onSuccess(String result)
				{
					// The photo URL is built from the geek ID and the hash returned by the server.
					String url = ImageModule.getPhotoUrl(SWAGApp.Instance.RequestManager.getPendingRequest().geekID, true, result);
					displayGeekPhoto(url);
				}
		
				@Override
				public void onFail(String exception, String type)
				{
					// On failure a null URL is passed to displayGeekPhoto.
					displayGeekPhoto(null);
				}
		
				@Override
				protected ServerResponse<String> doInBackground(Void ... params)
				{
					return ImageModule.getImageHash(SWAGApp.Instance.RequestManager.getPendingRequest().geekID);
				}
		
			}.execute();
		}
	}	

	private RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener()
	{		
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
		{
			// Setting the rating back to 0 disables submit again.
			submit.setEnabled(rating > 0);
		}
	};
	
	private View.OnClickListener onSubmitClickListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View arg0)
		{
			IGeekRatesScreenHolder container = getParent(IGeekRatesScreenHolder.class);		
			if (container != null)
			{
				// ls is null, so a missing "Skills" key and missing arguments both pass null as
				// the skills array.
				long[] ls = null;
				if(getArguments() != null)
				{
					container.onRateSubmited(ratingBar.getRating(), getArguments().containsKey("Skills") ? getArguments().getLongArray("Skills") : ls);
				}
				else
				{
					container.onRateSubmited(ratingBar.getRating(), null);
				}
			}
		}
	};
	
	/**
	 * Implemented by the parent that receives the rating. The skills array may be null.
	 */
	public interface IGeekRatesScreenHolder	{			
		void onRateSubmited(float value, long[] skills2);
	}	
	
	private void displayGeekPhoto(String url)
	{
		// The progress bar shows and the photo stays hidden until Picasso reports success or
		// error.
		progress_geek_photo.setVisibility(View.VISIBLE);
		geekPhoto.setVisibility(View.INVISIBLE);
		PicassoCache.getPicassoInstance(getActivity())
			.load(url)
			.into(geekPhoto, new Callback()
			{	
				@Override
				public void onSuccess()
				{
					progress_geek_photo.setVisibility(View.INVISIBLE);
					geekPhoto.setVisibility(View.VISIBLE);
				}	
				
				@Override
				public void onError()
				{
					// A failed load falls back to the default avatar, so the photo slot still
					// shows an image.
					geekPhoto.setImageResource(R.drawable.ic_no_avatar_yellow);
					progress_geek_photo.setVisibility(View.INVISIBLE);
					geekPhoto.setVisibility(View.VISIBLE);					
				} 
			});
	}
	
	@Override
	public void onDetach()
	{
		// Clears the stored "filterSkills" preferences before the base class handles the detach.
		Prefs.clearPreferences(SWAGApp.Instance, "filterSkills");
		super.onDetach();
	}
}
