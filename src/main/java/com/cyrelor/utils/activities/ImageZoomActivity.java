/*
 * Zoomable image viewer. It first shows the static thumbnail set by the caller, then fetches the
 * image's hash in the background and builds the full-size photo URL from the id and that hash.
 * Picasso then loads the photo, and the spinner is hidden when the load ends. Closing the viewer
 * by tap or destroy clears the shared thumbnail. Callers must set thumbnail and pass the id as a
 * numeric string extra named "id".
 */
package com.cyrelor.utils.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.outresourcedlibraries.TouchImageView;
import com.cyrelor.utils.tasks.MyAsyncTask;
import com.cyrelor.utils.webserviceinteraction.ImageModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;

public class ImageZoomActivity extends Activity implements MyAsyncTask.IWebServiceExceptionHandler {

    /**
     * Static and shared by all instances; the caller sets it before starting the activity, and
     * prepareToFinish clears it.
     */
    public static Bitmap thumbnail;

    protected TouchImageView image;
    protected ProgressBar progress;

    private Context zoomContext;

    /** Strong reference so the Picasso target is not collected while the photo loads. */
    private Target avatarTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);

        ((SWAGUtilsApp) getApplication()).sendTracker("Image Zoom");

        zoomContext = this;

        progress = (ProgressBar) findViewById(R.id.progress);
        Intent intent = getIntent();
        // The id arrives as a string extra, for example "42", which Long.valueOf turns into 42L; a
        // non-numeric value throws NumberFormatException here.
        final long id = Long.valueOf(intent.getExtras().getString("id"));
        image = (TouchImageView) findViewById(R.id.avatar_zoom);
        image.setImageBitmap(thumbnail);
        image.enableZoom(true);
        image.setClickCallback(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareToFinish();
                finish();
            }
        });


        // Fetch the image hash, then load the full-size photo
        new MyAsyncTask<Void, String>(this) {

            @Override
            protected void onPreExecute() {
                setContext(zoomContext);
                super.onPreExecute();
            }

            @Override
            public void onSuccess(String t) {
            }

            @Override
            protected void onPostExecute(ServerResponse<String> result) {
                // Loading starts only for a non-null response that yields a non-empty URL;
                // otherwise the thumbnail stays on screen.
                if (result != null) {
                    String hash = result.Data;
                    String url = ImageModule.getPhotoUrl(id, true, hash);
                    if (url != null && !url.isEmpty()) {
                        displayAvatar(url);
                    }
                }
            }

            @Override
            public void onFail(String errorMessage, String header) {
            }

            @Override
            protected ServerResponse<String> doInBackground(Void... params) {
                return ImageModule.getImageHash(id);
            }

            @Override
            public void handleError(ServerResponse<String> response) {
            }
        }.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The Flurry and Google Analytics sessions are opened here and closed in onStop, so each
        // visible period is reported once.
        FlurryAgent.onStartSession(this);

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private void displayAvatar(String url) {
        // The thumbnail is shown again until the full bitmap arrives.
        image.setImageBitmap(thumbnail);
        avatarTarget = new Target() {
            @Override
            public void onPrepareLoad(Drawable drawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                }
                // The spinner is hidden whether or not a bitmap came back.
                progress.setVisibility(ProgressBar.GONE);
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
                // On failure the thumbnail stays in place.
                progress.setVisibility(ProgressBar.GONE);
            }
        };
        Picasso.with(ImageZoomActivity.this).load(url).into(avatarTarget);
    }

    private void prepareToFinish() {
        // Drops the static reference so the bitmap is not held after the viewer closes; called
        // both on tap and from onDestroy.
        thumbnail = null;
    }

    @Override
    protected void onDestroy() {
        prepareToFinish();
        super.onDestroy();
    }

    /**
     * The exception-handler callbacks report the activity as unavailable, ignore locked exceptions
     * and return no activity.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void onLockedException() {

    }

    @Override
    public Activity getActivity() {
        return null;
    }
}
