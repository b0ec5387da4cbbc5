/*
 * Shows a review screen for the geek on the pending request, with the geek's first name, a rating
 * bar preset from the "Geek" argument and a free-text review box. Typing switches the button label
 * between skip and submit. A click, when a connection is available, sends the request id, rating,
 * text and the optional "Skills" ids in a background task. Success notifies the parent
 * IGeekReviewContainer and logs the rating, and failure shows the button again. The listeners use
 * the view fields, so onViewCreated must bind them before any text change or click.
 */
package com.cyrelor.map;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.SWAGClientAsyncTask;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebException;

public class GeekReviewFragment extends FragmentBase {

    /**
     * Shown while the submission runs and hidden again in onFinish.
     */
    ProgressBar progress;

    RatingBar ratingBar;

    /**
     * Labelled skip or submit by the watcher, but both labels send the same submission.
     */
    Button submit;

    EditText review;

    @Override
    public void onStart() {
        super.onStart();
        ((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Writing Review");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_geek_review, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // With no pending request the method returns at once, so no name, listeners or progress
        // bar are bound and super.onViewCreated is not called.
        if (SWAGApp.Instance.RequestManager.getPendingRequest() == null) {
            return;
        }

        String dirverName = SWAGApp.Instance.RequestManager.getPendingRequest().Geek.FirstName;
        TextView name = (TextView) view.findViewById(R.id.geek_name);
        name.setText(dirverName);

        submit = (Button) view.findViewById(R.id.submit_btn);
        submit.setOnClickListener(onSubmitClickListener);

        progress = (ProgressBar) view.findViewById(R.id.progress_submit);

        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        // The "Geek" argument must hold a decimal string, such as "4.5", which becomes the
        // starting rating.
        float rate = Float.valueOf(getArguments().getString("Geek"));
        ratingBar.setRating(rate);

        review = (EditText) view.findViewById(R.id.review);
        // Turning off horizontal scrolling and lifting the line cap lets a long review wrap onto
        // as many lines as it needs.
        review.setHorizontallyScrolling(false);
        review.setMaxLines(Integer.MAX_VALUE);
        review.addTextChangedListener(watcher);

        super.onViewCreated(view, savedInstanceState);
    }

    private TextWatcher watcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            // Only updates while the fragment is shown, since getString needs an attached
            // fragment.
            if (isVisible()) {
                // An empty box gives the skip label, and a single typed character switches it to
                // the submit label.
                submit.setText(getString(s.length() == 0 ? R.string.skip : R.string.submit_Feedback));
            }
        }
    };

    private View.OnClickListener onSubmitClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // When there is no connection the click does nothing here.
            if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
                // The same state is set again in onPreExecute, but setting it here updates the
                // screen right on the click.
                progress.setVisibility(View.VISIBLE);
                submit.setVisibility(View.INVISIBLE);
                new SWAGClientAsyncTask<Void, Boolean>(GeekReviewFragment.this) {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progress.setVisibility(View.VISIBLE);
                        submit.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    protected ServerResponse<Boolean> doInBackground(Void... params) {
                        // Stays null if the call throws, and the error type and message are then
                        // kept in the task's fields instead.
                        ServerResponse<Boolean> response = null;
                        try {
                            response = UserModule.submitGeekReview(
                                    SWAGApp.Instance.RequestManager.getPendingRequest().requestId,
                                    ratingBar.getRating(), review.getText().toString(),
                                    getArguments().containsKey("Skills") ? getArguments().getLongArray("Skills") : null);
                        } catch (Exception e) {
                            if (e instanceof WebException) {
                                exceptionType = ((WebException) e).type;
                            }
                            exceptionMessage = e.getMessage();
                            e.printStackTrace();
                        }
                        return response;
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Only the progress bar is hidden here. The button comes back only through
                        // onFail, so after a success it stays hidden.
                        progress.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        // A false result is logged and routed through onFail with null arguments,
                        // so the button reappears.
                        if (result) {
                            // If no parent implements the interface, the success is only logged.
                            IGeekReviewContainer container = getParent(IGeekReviewContainer.class);
                            if (container != null) {
                                container.onFeedbackSubmited();
                            }
                            Bundle bundle = new Bundle();
                            bundle.putFloat("Rating", ratingBar.getRating());
                            SWAGUtilsApp.logger.logEvent("Review Client", bundle);
                        } else {
                            SWAGLogger.Log(GeekReviewFragment.class
                                    .getSimpleName(), "SubmitGeekReview failed");
                            onFail(null, null);
                        }
                    }

                    @Override
                    public void onFail(String exception, String type) {
                        super.onFail(exception, type);
                        submit.setVisibility(View.VISIBLE);
                    }
                }.execute();
            }
        }
    };

    /**
     * Implemented by the host so it can move on once the review is accepted.
     */
    public interface IGeekReviewContainer {
        void onFeedbackSubmited();
    }
}
