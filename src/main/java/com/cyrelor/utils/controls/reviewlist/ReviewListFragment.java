/*
 * Fetches a list of reviews through a loader and shows them as expandable rows with avatars, stars
 * and a date. onCreate asks the subclass for the entity id. onViewCreated wires the action bar
 * and, only when the app reports a connection, starts loader GET_ASYNC_LOADER. The loader reports
 * back through onStartReviewsUpload and onReviewsUploaded, which toggle the progress bar and
 * install the adapter. Subclasses choose the layout, the tag, how the id is read and the isGeek
 * flag. That flag goes to the loader and also picks which name field each row displays.
 */
package com.cyrelor.utils.controls.reviewlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cyrelor.utils.AnimationUtils;
import com.cyrelor.utils.DrawerFragmentBase;
import com.cyrelor.utils.IDrawerFragment;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.controls.SWAGRatingBar;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;
import com.cyrelor.utils.entities.Review;
import com.cyrelor.utils.tasks.GetReviewsLoader;
import com.cyrelor.utils.tasks.MyAsyncLoader;
import com.cyrelor.utils.tasks.MyLoaderCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class ReviewListFragment extends DrawerFragmentBase implements IActionBarContainer, GetReviewsLoader.IReviewsUploaded, MyAsyncLoader.ILoaderHandler {
    /**
     * Loader id shared with the subclasses, which look the same loader up again in
     * onConnectionRecovered.
     */
    public static final int GET_ASYNC_LOADER = 1;
    public static final String GET_LOADER_TAG = "GetAsyncLoader";
    private SWAGActionBar actionBar;
    private ListView reviewListView;
    private ProgressBar progressBar;
    /**
     * Filled by the subclass in initId and passed unchanged to GetReviewsLoader, so it may be null
     * when the expected argument is absent.
     */
    protected Long entityId;

    @Override
    public void onStart() {
        super.onStart();
        ((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Geek skills & certifications");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // onCreate runs before onCreateView and onViewCreated, so entityId is already set when the
        // loader is built.
        initId(arguments);
    }

    public abstract String getFragmentTag();

    protected abstract void initId(Bundle arguments);

    protected abstract boolean isGeek();

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View view = inflater.inflate(getLayoutId(), container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        reviewListView = (ListView) view.findViewById(android.R.id.list);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain R.id.action_bar; if it does not, the next line throws a
        // NullPointerException.
        actionBar = (SWAGActionBar) view.findViewById(R.id.action_bar);
        actionBar.container = this;
        actionBar.setDrawerButtonVisible(false);
        actionBar.setLeftButtonVisible(true);
        actionBar.setLeftButtonText(R.string.back_button);

        //Start loader to get reviews
        MyAsyncLoader<ArrayList<Review>> getReviewsTask = GetReviewsLoader.getReviewsTaskInstance(this, this, isGeek(), entityId, getActivity());
        MyLoaderCallback<ArrayList<Review>> getLoaderCallback = new MyLoaderCallback<>(getReviewsTask, GET_LOADER_TAG);

        // With no connection nothing is started. getLoader then returns null in the subclasses'
        // onConnectionRecovered, so no retry happens there.
        if (((SWAGUtilsApp) getActivity().getApplication()).checkInternetConnection(getActivity())) {
            // restartLoader replaces any loader already registered under this id, so each newly
            // created view starts a fresh fetch, and forceLoad begins it immediately.
            Loader loader = getLoaderManager().restartLoader(GET_ASYNC_LOADER, null, getLoaderCallback);
            loader.forceLoad();
        }
    }

    @Override
    public void onLeftButtonClicked() {
        // Back navigation is handed to the parent found as IDrawerFragment; when none is returned,
        // the click is ignored.
        IDrawerFragment container = getParent(IDrawerFragment.class);
        if (container != null) {
            container.onBackPressed();
        }
    }

    @Override
    public void onRightButtonClicked() {
    }

    /**
     * Loader callback; it relies on progressBar having been set in onCreateView.
     */
    @Override
    public void onStartReviewsUpload() {
        //Show progress
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReviewsUploaded(List<Review> reviewList) {
        //Hide progress
        progressBar.setVisibility(View.GONE);
        // The list becomes visible even when no reviews came back.
        reviewListView.setVisibility(View.VISIBLE);

        // A null or empty result installs no adapter, so the list keeps any adapter it already
        // had, or stays empty on the first load.
        if (reviewList != null && !reviewList.isEmpty()) {
            reviewListView.setAdapter(new ReviewListAdapter(getActivity(), reviewList));
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //===================================Adapter====================================//
    //////////////////////////////////////////////////////////////////////////////////
    private class ReviewListAdapter extends BaseAdapter {
        /**
         * One Picasso instance per adapter, shared by every row's avatar request.
         */
        private Picasso picasso;
        private List<Review> items;
        private Context context;

        public ReviewListAdapter(Context context, List<Review> reviewList) {
            items = reviewList;
            this.context = context;
            picasso = Picasso.with(context);
        }

        @Override
        public int getCount() {
            // A null or empty list counts as zero rows, so getView is not asked to bind a position
            // in that case.
            return items == null || items.isEmpty() ? 0 : items.size();
        }

        @Override
        public Review getItem(int position) {
            return items == null || items.isEmpty() ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they do not stay tied to a particular review if the list
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Child views are looked up only when a row is first inflated; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_review, null);
                holder = new ViewHolder();
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.jobDescription = (TextView) convertView.findViewById(R.id.job_description);
                holder.reviewComments = (TextView) convertView.findViewById(R.id.review_comment);
                holder.skills = (TextView) convertView.findViewById(R.id.skills);
                holder.rating = (SWAGRatingBar) convertView.findViewById(R.id.rating);
                holder.childLayout = (ViewGroup) convertView.findViewById(R.id.child_layout);
                holder.parentLayout = (ViewGroup) convertView.findViewById(R.id.parent_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field below is rewritten on each bind, because a recycled convertView still
            // holds the previous review's values.
            Review review = items.get(position);

            if (review != null) {
                holder.name.setText(getName(review));
                setDescription(holder.jobDescription, review);
                setReviewComments(holder.reviewComments, review);
                setSkills(holder.skills, review);
                holder.date.setText(getDate(review));
                holder.rating.setRating(review.Stars);

                String url = review.ReviewerImageUrl;
                // The placeholder shows until this row's own avatar arrives, so that a recycled row
                // does not keep another reviewer's avatar.
                holder.avatar.setTag(null);
                holder.avatar.setImageResource(R.drawable.ic_no_avatar);
                if (url != null && !url.isEmpty()) {
                    final ViewHolder holder1 = holder;
                    // The target draws only while it is still the ImageView's tag. A load that
                    // finishes after the row was rebound to another review is therefore dropped,
                    // and the tag also keeps the target referenced while the load runs.
                    Target target = new CustomTarget() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            if (holder1.avatar.getTag() == this)
                                holder1.avatar.setImageBitmap(bitmap);
                        }
                    };
                    holder.avatar.setTag(target);
                    picasso.load(url).tag(position).into(target);
                }

                final ViewHolder holder1 = holder;
                // The listener is replaced on each bind so that it acts on this holder's child
                // layout. The layout's current visibility decides whether a click expands or
                // collapses it.
                holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder1.childLayout.getVisibility() != View.VISIBLE) {
                            AnimationUtils.expandAnimation(holder1.childLayout);
                        } else {
                            AnimationUtils.collapseAnumation(holder1.childLayout);
                        }
                    }
                });
            }

            return convertView;
        }

        private void setReviewComments(TextView reviewComments, Review review) {
            // The explicit VISIBLE in the else branch is needed because a recycled row may have
            // been hidden for an earlier review.
            if (review.ReviewComments == null || review.ReviewComments.isEmpty()) {
                reviewComments.setVisibility(View.GONE);
            } else {
                reviewComments.setVisibility(View.VISIBLE);
                reviewComments.setText("Review: " + review.ReviewComments);
            }
        }

        private void setDescription(TextView description, Review review) {
            if (review.JobDescription == null || review.JobDescription.isEmpty()) {
                description.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
                description.setText("Job: " + review.JobDescription);
            }
        }

        /**
         * Returns an empty string when the review has no date. Otherwise the date and the time are
         * put on two lines, formatted in the device's default locale and time zone.
         */
        private String getDate(Review review) {
            String date = "";
            Calendar calendar = review.getDate();
            if (calendar != null) {
                SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd\nHH:mm");
                date = format1.format(calendar.getTime());
            }
            return date;
        }

        private String getName(Review review) {
            // Rows show Company when isGeek is true, otherwise GeekFirstName.
            return isGeek() ? review.Company : review.GeekFirstName;
        }

        private void setSkills(TextView skills, Review review) {
            if (review.Skills == null || review.Skills.isEmpty()) {
                skills.setVisibility(View.GONE);
            } else {
                skills.setVisibility(View.VISIBLE);
                StringBuilder builder = new StringBuilder("Skills: ");
                // count is 1-based, so the separator follows every skill except the last. For A, B
                // and C, counts 1 and 2 pass the check against size - 1 = 2 and count 3 does not,
                // giving "Skills: A, B, C".
                int count = 0;
                for (Review.Skills skill : review.Skills) {
                    count++;
                    builder.append(skill.Name);
                    if (count <= review.Skills.size() - 1) {
                        builder.append(", ");
                    }
                }
                skills.setText(builder.toString());
            }
        }

        /**
         * Holds one row's child views in the row's tag, so binding a recycled row skips
         * findViewById.
         */
        class ViewHolder {
            TextView name;
            TextView date;
            ImageView avatar;
            TextView jobDescription;
            TextView skills;
            TextView reviewComments;
            SWAGRatingBar rating;
            ViewGroup childLayout;
            ViewGroup parentLayout;
        }

        //custom target to avoid set image to not needed ImageView objects because of wrong calling of onBitmapLoaded
        private abstract class CustomTarget implements Target {
            /**
             * Subclasses receive only the bitmap, and the load source is discarded. The failure
             * and prepare callbacks do nothing, so a failed load leaves the placeholder avatar in
             * place.
             */
            public abstract void onBitmapLoaded(Bitmap bitmap);

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                onBitmapLoaded(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        }
    }
}
