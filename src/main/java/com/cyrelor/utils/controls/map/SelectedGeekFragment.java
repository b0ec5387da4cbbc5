/*
 * Shows a card for one geek on the map and sends the user's taps on it to parent fragments.
 * onCreate reads the geek as JSON, a display mode and a remote-work flag from the arguments, and
 * builds the shared Picasso instance. onViewCreated then fills the views and sets the buttons by
 * mode, so onCreate must run first. The avatar comes either from a stored URL or from an image
 * hash fetched in a background task. Tapping the avatar opens the nested ZoomedPhotoFragment
 * dialog, which reads the geek and Picasso back from this fragment as its parent.
 */
package com.cyrelor.utils.controls.map;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.PicassoCache;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.activities.ImageZoomActivity;
import com.cyrelor.utils.controls.GeeksViewPagerFragment;
import com.cyrelor.utils.controls.SWAGRatingBar;
import com.cyrelor.utils.controls.badges.BaseBadgeDialogFragment;
import com.cyrelor.utils.controls.dialogs.ShowVideoDialogFragment;
import com.cyrelor.utils.entities.Badge;
import com.cyrelor.utils.entities.GeekFile;
import com.cyrelor.utils.entities.GeekFileHolder;
import com.cyrelor.utils.entities.GeekOnMap;
import com.cyrelor.utils.outresourcedlibraries.TouchImageView;
import com.cyrelor.utils.tasks.MyAsyncTask;
import com.cyrelor.utils.webserviceinteraction.ImageModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;

import java.util.ArrayList;
import java.util.List;

public class SelectedGeekFragment extends FragmentBase {

    public static final int SpareTimeForArrive = 5;


    public static final String TAG = SelectedGeekFragment.class.getSimpleName();
    /**
     * Set only when the arguments hold a "Geek" key; while it is null, onViewCreated leaves every
     * geek view unfilled and sets no listeners.
     */
    private GeekOnMap geek;

    /**
     * When true, the arrival time stays hidden whatever TimeToArrive holds.
     */
    boolean isWorkOptionRemote;

    /**
     * The activity captured in onCreate; it builds the Picasso instance and is the context of the
     * avatar hash task.
     */
    private Context geekContext;
    private Picasso picasso;

    ProgressBar progressBar;

    /**
     * Picks the layout in onViewCreated: BeforeRequest shows the request buttons and may show the
     * arrival time, AfterRequest and IsWorking show the contact layout instead, and Geek hides the
     * request buttons and the arrival time.
     */
    public static  enum FragmentMode {
        BeforeRequest, AfterRequest, IsWorking, Geek
    }

    /**
     * Stays BeforeRequest when the arguments carry no "FragmentMode".
     */
    FragmentMode mode = FragmentMode.BeforeRequest;

    private View.OnClickListener onRequestInterview = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SWAGLogger.LogDebug("SelectedGeekFragment : onRequestInterview");
            // Does nothing when getParent finds no IGeekInterviewProvider; only the geek id is
            // passed on.
            IGeekInterviewProvider container = getParent(IGeekInterviewProvider.class);
            if(container != null) {
                container.onInterviewRequest(geek.Id);
            }
        }
    };

    private View.OnClickListener onRequestGeek = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SWAGLogger.LogDebug("SelectedGeekFragment : onRequestGeek()");
            // This listener looks up the container with getParent, while the contact, skills and
            // reviews listeners go through getDetailContainer.
            IGeekDetailsContainer container = getParent(IGeekDetailsContainer.class);
            if(container != null) {
                SWAGLogger.LogDebug("SelectedGeekFragment : container != null geek.Id " + geek.Id);
                container.onRequestGeek(geek);
                // The event is logged only when a container took the request.
                SWAGUtilsApp.logger.logEvent("Receive Request");
            }
        }
    };

    private View.OnClickListener onContactGeek = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SWAGLogger.LogDebug("SelectedGeekFragment : onContactGeek");
            IGeekDetailsContainer parent = getDetailContainer();
            if(parent != null) {
                SWAGLogger.LogDebug("SelectedGeekFragment : container != null geek.Id " + geek.Id);
                parent.onContactGeek();
            }
        }
    };

    public View.OnClickListener onSkillsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IGeekDetailsContainer parent = getDetailContainer();
            SWAGLogger.LogDebug("SelectedGeekFragment : onSkillsClickListener");
            SWAGLogger.LogDebug("SelectedGeekFragment : parent " + parent);
            if(parent != null){
                SWAGLogger.LogDebug("SelectedGeekFragment : parent " + parent.getClass().getName());
                // The certificate count goes along with the id, so the receiver does not need to
                // load the geek again.
                parent.onSkillsButtonClicked(geek.Id, geek.numberCertificates);
            }else {
                // Fallback when the card sits in a GeeksViewPagerFragment rather than under a map
                // drawer container.
                Fragment frag = getParentFragment();
                if (frag instanceof GeeksViewPagerFragment) {
                    ((GeeksViewPagerFragment) frag).onSkillsButtonClicked(geek.Id, geek.numberCertificates);
                }
            }
        }
    };

    public View.OnClickListener onReviewsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IGeekDetailsContainer parent = getDetailContainer();
            SWAGLogger.LogDebug("SelectedGeekFragment : onReviewsClickListener");
            SWAGLogger.LogDebug("SelectedGeekFragment : parent " + parent);
            if(parent != null) {
                SWAGLogger.LogDebug("SelectedGeekFragment : parent " + parent.getClass().getName());
                // This listener is attached only when at least one person has rated the geek.
                parent.onReviewsButtonClicked(geek.Id);
            }
        }
    };

    View.OnClickListener onAvatarClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast expects a BitmapDrawable. The listener is set only in Picasso's onSuccess,
            // so the view holds the loaded photo by then, never the error resource.
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            showZoomedPhoto(bitmap);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geekContext = getActivity();

        Bundle args = getArguments();
        // Built before the arguments are read, so it exists even when no geek is given.
        picasso = PicassoCache.getPicassoInstance(this.geekContext);

        if (args != null) {
            if (args.containsKey("Geek")) {
                String json = args.getString("Geek");
                // The JSON must match the GeekOnMap fields; a missing key leaves geek null.
                geek = new Gson().fromJson(json, GeekOnMap.class);
            }

            // valueOf needs the exact constant name; any other string throws
            // IllegalArgumentException.
            if (args.containsKey("FragmentMode"))
                mode = FragmentMode.valueOf(args.getString("FragmentMode"));

            if (args.containsKey("IsWorkOptionRemote"))
                isWorkOptionRemote = args.getBoolean("IsWorkOptionRemote");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_selected_geek, container, false);
    }

    private IGeekDetailsContainer getDetailContainer() {

        // Climbs from this fragment's parent fragment to a BaseMapDrawerFragment, and returns it
        // only if it implements IGeekDetailsContainer, else null.
        Fragment parent = FragmentBase.getParent(getParent(Fragment.class), BaseMapDrawerFragment.class);

        if(parent instanceof IGeekDetailsContainer) {
            return (IGeekDetailsContainer)parent;
        }else
            return null;

    }

    /**
     * Found in onViewCreated. Apart from arrivalTime, these are set only when geek is not null.
     */
    TextView arrivalTime;
    TextView requestsTextView;
    TextView geekJobs;
    ImageView geekPhoto;
    View geekPhotoProgressBar;
    TextView geekSkills;

    /** Interview */
    View llInterview;
    /**
     * Looked up by the same view id as llInterview, so both fields point to one view.
     */
    TextView tvGeekInterview;


    @Override
    public void onStart() {
        super.onStart();

        SWAGUtilsApp application = (SWAGUtilsApp) getActivity().getApplication();
        // Sent on every start, so returning to the card counts again.
        application.sendTracker("Order timer");
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SWAGLogger.Log("SelectedGeekFragment", "onViewCreated <--");
        arrivalTime = (TextView) view.findViewById(R.id.arrival_time);
        // arrivalTime and progressBar are found even without a geek, which lets updateTime be
        // called in every mode.
        progressBar = (ProgressBar) view.findViewById(R.id.address_progress);

        if(geek != null) {
            Button bottomButton;
            View requestBtnLayout;

            switch (mode) {

                case AfterRequest:
                case IsWorking:

                    View contactLayout = view.findViewById(R.id.contact_layout);
                    contactLayout.setVisibility(View.VISIBLE);

                    requestBtnLayout = view.findViewById(R.id.request_btn_layout);
                    requestBtnLayout.setVisibility(View.GONE);

                    contactLayout.findViewById(R.id.contact).setOnClickListener(onContactGeek);

                    View fakeTopView = view.findViewById(R.id.top_view_fake);
                    fakeTopView.setVisibility(View.VISIBLE);

                    // The contact case serves two modes; only AfterRequest may show the time, and
                    // IsWorking always hides it.
                    if (mode == FragmentMode.AfterRequest) {
                        // TimeToArrive 0 or less hides the line, as does remote work; for example,
                        // 0 hides it even on-site.
                        if(!isWorkOptionRemote && geek.TimeToArrive > 0) {
                            arrivalTime.setVisibility(View.VISIBLE);
                            updateTime(geek.TimeToArrive);
                        }else
                            arrivalTime.setVisibility(View.GONE);
                    } else
                        arrivalTime.setVisibility(View.GONE);

                    break;

                case BeforeRequest:

                    bottomButton = (Button) view.findViewById(R.id.request_geek_btn);
                    bottomButton.setOnClickListener(onRequestGeek);

                    view.findViewById(R.id.request_interview_btn).setOnClickListener(onRequestInterview);

                    // Same rule as AfterRequest: on-site work with a positive TimeToArrive.
                    if(!isWorkOptionRemote && geek.TimeToArrive > 0) {
                        arrivalTime.setVisibility(View.VISIBLE);
                        updateTime(geek.TimeToArrive);
                    }else {
                        arrivalTime.setVisibility(View.GONE);
                    }

                    break;

                case Geek:
                    // This mode wires no click handlers for requests or contact.
                    arrivalTime.setVisibility(View.GONE);

                    requestBtnLayout = view.findViewById(R.id.request_btn_layout);
                    requestBtnLayout.setVisibility(View.GONE);
                    break;
            }

            TextView geekname = (TextView) view.findViewById(R.id.geek_name);
            geekname.setText(geek.FirstName.toUpperCase());

            // Keeps the name between 40% and 60% of the screen width; on a 1080 px wide screen
            // that is 432 to 648 px.
            geekname.setMaxWidth((int) ( ((SWAGUtilsApp) this.getActivity().getApplicationContext()).getScreenSize().widthPixels * 0.6) );
            geekname.setMinWidth((int) ( ((SWAGUtilsApp) this.getActivity().getApplicationContext()).getScreenSize().widthPixels * 0.4) );

            TextView price = (TextView) view.findViewById(R.id.geek_price);
            // The cast drops the fraction: a PriceRate of 25.9 shows as "$25/hr".
            price.setText(String.format("$%d/hr", (int) geek.PriceRate));

            geekPhotoProgressBar = view.findViewById(R.id.progress_geek_photo);
            geekPhoto = (ImageView) view.findViewById(R.id.geek_avatar);

            geekSkills = (TextView) view.findViewById(R.id.geek_skills);

            // Shows the skill count, not the certificate count, which goes only to the skills
            // handler.
            geekSkills.setText(String.format("%s (%d)", getString(R.string.skills_certs), geek.numberSkills));

            geekSkills.setVisibility(View.VISIBLE);
            geekSkills.setOnClickListener(this.onSkillsClickListener);

            // The interview link appears only for a public video with a non-empty URL.
            if(geek.isVideoPublic && !TextUtils.isEmpty(geek.videoUrl)) {
                llInterview =  view.findViewById(R.id.tv_geek_interview);
                llInterview.setVisibility(View.VISIBLE);
                tvGeekInterview = (TextView) view.findViewById(R.id.tv_geek_interview);
                tvGeekInterview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = getString(R.string.geek_interview_title);
                        // Upper-cases only the first letter, so "anna" gives "Anna" plus two
                        // spaces and the interview string; an empty name keeps the default title.
                        if(!TextUtils.isEmpty(geek.FirstName)) {
                            title = geek.FirstName.substring(0, 1).toUpperCase() + geek.FirstName.substring(1) + "  " + getString(R.string.interview);
                        }
                        // The URL is checked at tap time; a string that is not a web URL shows a
                        // toast instead of the video dialog.
                        if(Patterns.WEB_URL.matcher(geek.videoUrl).matches()) {
                            DialogFragment videoFragment = ShowVideoDialogFragment.newInstance(geek.videoUrl, title);
                            // Shown through the child fragment manager, so the dialog is tied to
                            // this card.
                            videoFragment.show(getChildFragmentManager(), ShowVideoDialogFragment.class.getSimpleName());
                        }else {
                            Toast.makeText(getActivity(), getString(R.string.incorrect_link), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            SWAGRatingBar rate_l = (SWAGRatingBar)view.findViewById(R.id.swag_ratingBar);
            rate_l.setRating(geek.Rate);


            TextView people_rated =(TextView)view.findViewById(R.id.people_rated);
            people_rated.setText("("+String.valueOf(geek.peopleRated)+")");
            // With no ratings, the rating bar and count stay plain text and do not open reviews.
            if(geek.peopleRated > 0){
                rate_l.setOnClickListener(onReviewsClickListener);
                people_rated.setOnClickListener(onReviewsClickListener);
            }


            requestsTextView = (TextView) view.findViewById(R.id.requests);
            // The first number is the total of both kinds. With 7 completed and 3 cancelled, the
            // format gets 10, 3 and 7 in that order.
            requestsTextView.setText(String.format(getString(R.string.stats_),(geek.numberCompletedJobs + geek.numberCancelledJobs),
                    geek.numberCancelledJobs,geek.numberCompletedJobs));



            // A URL already stored on the geek skips the server round trip for the hash.
            if (geek.isAllreadyWithAvatarUrl) {

                displayGeekPhoto(geek.avatarUrl);

            } else{

                new MyAsyncTask<Void, String>(this) {
                    @Override
                    protected void onPreExecute() {
                        // The context must be set before super.onPreExecute runs.
                        super.setContext(geekContext);
                        super.onPreExecute();
                    }

                    @Override
                    public void onSuccess(String params) {
                        SWAGLogger.LogDebug(SelectedGeekFragment.class.getSimpleName() + " onSuccess ");

                        // The zoom dialog makes this same call with true for the larger image.
                        String url = ImageModule.getPhotoUrl(geek.Id, false, params);
                        // Only a valid web URL is cached on the geek and shown; handleError is
                        // empty, so a server error displays nothing here.
                        if (Patterns.WEB_URL.matcher(url).matches()) {
                            geek.isAllreadyWithAvatarUrl = true;
                            geek.avatarUrl = url;
                            displayGeekPhoto(geek.avatarUrl);
                        }
                    }

                    @Override
                    public void handleError(ServerResponse<String> result) {
                    }

                    @Override
                    public void onFail(String message, String tag) {
                        // On failure, null goes to displayGeekPhoto, so the photo slot runs
                        // through the same Picasso path.
                        displayGeekPhoto(null);
                    }

                    @Override
                    protected ServerResponse<String> doInBackground(Void... voids) {
                        return ImageModule.getImageHash(geek.Id);
                    }
                }.execute();
            }

            if(geek.badges != null) {
                LinearLayout llBadges = (LinearLayout) view.findViewById(R.id.ll_badges);
                // Cleared first so that rebuilding the view does not add the badges twice.
                llBadges.removeAllViews();
                for (final Badge badge : geek.badges) {
                    ImageView iv = new ImageView(getActivity());
                    // Full height and wrap width; with adjustViewBounds, each badge keeps its
                    // aspect ratio at the row height.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    iv.setLayoutParams(lp);
                    iv.setAdjustViewBounds(true);
                    iv.setPadding(5, 0, 5, 0);
                    // Badge icons load through Picasso.with, not the cached instance kept in the
                    // picasso field.
                    Picasso.with(getActivity()).load(badge.icon).into(iv);
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogFragment newFragment = new BaseBadgeDialogFragment();
                            Bundle bundle = new Bundle();
                            // The badge dialog gets both ids as longs in its arguments.
                            bundle.putLong("badgeId", badge.id);
                            bundle.putLong("geekId", geek.Id);
                            newFragment.setArguments(bundle);
                            newFragment.show(getChildFragmentManager(), BaseBadgeDialogFragment.TAG);
                        }
                    });
                    llBadges.addView(iv);
                }
            }
        }
        SWAGLogger.Log("SelectedGeekFragment", "onViewCreated -->");
        // The base class is called only after all views are filled.
        super.onViewCreated(view, savedInstanceState);
    }

    private Bundle getBundleForShow(List<GeekFileHolder> fileHolderList) {
        Bundle bundle = new Bundle();
        if(!fileHolderList.isEmpty()) {
            bundle.putInt("KEY_GEEK_FILES_COUNT", fileHolderList.size());
            for (int i = 0; i < fileHolderList.size(); i++) {
                bundle.putSerializable("KEY_GEEK_FILE_" + i, fileHolderList.get(i));
            }
        }
        return bundle;
    }

    private List<GeekFileHolder> getFilesForSend(int type) {
        List<GeekFileHolder> fileHolderList = new ArrayList<>();
        if(geek != null && geek.geekFiles != null) {
            for(GeekFile geekFile : geek.geekFiles) {
                if(geekFile.Type == type) {
                    GeekFileHolder holder = new GeekFileHolder(
                            geekFile.Name,
                            geekFile.Description,
                            geekFile.FileUrl);
                    fileHolderList.add(holder);
                }
            }
        }
        return fileHolderList;
    }


    /**
     * The hash task can finish after the fragment is detached; with no activity the load is
     * skipped.
     */
    private void displayGeekPhoto(String url) {

        if (getActivity() != null) {
            // fit() makes Picasso wait until the ImageView has its size, then scale to it;
            // centerCrop fills the whole view.
            picasso.load(url).fit().centerCrop().into(geekPhoto, new Callback() {
                        @Override
                        public void onSuccess() {
                            geekPhotoProgressBar.setVisibility(View.GONE);
                            geekPhoto.setVisibility(View.VISIBLE);

                            // Zoom is enabled only after a real photo has loaded.
                            geekPhoto.setOnClickListener(onAvatarClicked);
                        }

                        @Override
                        public void onError() {
                            geekPhotoProgressBar.setVisibility(View.GONE);
                            // The fallback image gets no click listener, so onAvatarClicked never
                            // casts a resource drawable.
                            geekPhoto.setImageResource(R.drawable.ic_no_avatar);
                            geekPhoto.setVisibility(View.VISIBLE);
                        }
                    }
            );
        }
    }

    public void updateTime(Long result) {
        // The minutes go through Utils.formatMinToHoursString, then into the place_time format,
        // which is parsed as HTML for styling.
        arrivalTime.setText(Html.fromHtml(String.format(getString(R.string.place_time), Utils.formatMinToHoursString(result))));
    }

    @Override
    public void onDetach() {
        SWAGLogger.Log("SelectedGeekFragment", "onDetach <--");

        // Clears the static thumbnail held by ImageZoomActivity so it does not outlive this card.
        ImageZoomActivity.thumbnail = null;

        SWAGLogger.Log("SelectedGeekFragment", "onDetach -->");
        super.onDetach();
    }

    private void showZoomedPhoto(final Bitmap drawable) {
        DialogFragment newFragment = new ZoomedPhotoFragment();
        Bundle args = new Bundle();
        // The thumbnail bitmap travels in the dialog arguments and is shown at once while the
        // larger image loads.
        args.putParcelable("drawable", drawable);
        newFragment.setArguments(args);

        // The child fragment manager makes this card the dialog's parent, which
        // ZoomedPhotoFragment needs for the geek and Picasso.
        newFragment.show(getChildFragmentManager(), "ZoomedPhotoFragment");
    }

    /**
     * Public and static, so that the fragment manager can make it again when the screen is
     * restored. It reads the geek and the image loader from the card, its parent fragment.
     */
    public static class ZoomedPhotoFragment extends DialogFragment {

        /**
         * image and progress are found in onCreateDialog; loadAvatar and displayAvatar run after
         * it.
         */
        private TouchImageView image;
        private ProgressBar progress;
        /**
         * Kept in a field because Picasso holds a Target only weakly; a local one could be
         * collected before the bitmap arrives.
         */
        private Target target;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A translucent full-screen dialog, so the card shows through around the image.
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // onCreateDialog has already run here, so image is set before onPreExecute uses it.
            loadAvatar();
        }

        private void loadAvatar() {
            // Needs a SelectedGeekFragment parent with a non-null geek, or this line throws.
            final long id = ((SelectedGeekFragment) getParentFragment()).geek.Id;

            // The hosting activity must implement IWebServiceExceptionHandler, or the cast fails.
            new MyAsyncTask<Void, String>((MyAsyncTask.IWebServiceExceptionHandler) getActivity()) {
                @Override
                protected ServerResponse<String> doInBackground(Void... voids) {
                    return ImageModule.getImageHash(id);
                }

                @Override
                public void onSuccess(String hash) {

                }

                @Override
                public void handleError(ServerResponse<String> result) {

                }

                @Override
                public void onFail(String ex, String tag) {

                }

                // This override reads result.Data directly instead of going through the empty
                // onSuccess, onFail and handleError callbacks.
                @Override
                protected void onPostExecute(ServerResponse<String> result) {
                    if (result != null) {
                        // Passing true asks for the larger image, unlike the card's false.
                        String url = ImageModule.getPhotoUrl(id, true, result.Data);
                        if (url != null && !url.isEmpty()) {
                            displayAvatar(url);
                        }
                    }
                }

                @Override
                protected void onPreExecute() {
                    // The thumbnail is shown before the background fetch starts.
                    image.setImageBitmap((Bitmap) getArguments().getParcelable("drawable"));
                }

            }.execute();
        }


        private void displayAvatar(String url) {

            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // A null bitmap leaves the thumbnail in place.
                    if (bitmap != null) image.setImageBitmap(bitmap);
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // On failure the spinner hides and the thumbnail stays.
                    progress.setVisibility(View.GONE);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            ((SelectedGeekFragment) getParentFragment()).picasso.load(url).into(target);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Inflated with no parent, since the dialog window gets it through setContentView.
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.activity_image_zoom, null);

            progress = (ProgressBar) layout.findViewById(R.id.progress);
            image = (TouchImageView) layout.findViewById(R.id.avatar_zoom);
            // A tap on the image closes the dialog.
            image.setClickCallback(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            image.enableZoom(true);

            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Touches outside do not cancel the dialog; only a tap on the image or Back closes it.
            dialog.setCanceledOnTouchOutside(false);
            // Must come before setContentView, because Android rejects window feature requests
            // after content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);

            return dialog;
        }
    }

    /**
     * Implemented by the map drawer parent found in getDetailContainer. The card calls
     * onRequestGeek, onContactGeek, onSkillsButtonClicked and onReviewsButtonClicked; onCancel is
     * not called from this class.
     */
    public interface IGeekDetailsContainer {
        public void onRequestGeek(GeekOnMap geek);
        public void onContactGeek();
        public void onCancel();
        /**
         * The certificate count comes from geek.numberCertificates.
         */
        public void onSkillsButtonClicked(Long geekId, Integer CertificatesCount);
        public void onReviewsButtonClicked(Long geekId);
    }

    /**
     * Looked up separately from IGeekDetailsContainer, so a different parent can handle interview
     * requests.
     */
    public interface IGeekInterviewProvider {
        public void onInterviewRequest(long geekId);
    }
}
