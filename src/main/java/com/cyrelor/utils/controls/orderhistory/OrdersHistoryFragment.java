/*
 * Shows a user's order history, for either a geek or a client as isGeek() decides; subclasses
 * supply the layout. onCreateView wires the action bar and, when the fragment is opened from a
 * profile, swaps the drawer button for a back button. onViewCreated runs only while online: it
 * finds the views, builds the empty-state text with a "contact us" link and starts
 * GetOrdersHistoryTask. That task's callbacks toggle the progress bar and install
 * OrdersListAdapter. Each row shows the other party of the order: customer fields for a geek, geek
 * fields for a client. Tapping a row expands or collapses its child section.
 */
package com.cyrelor.utils.controls.orderhistory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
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
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.activities.IDrawerActivity;
import com.cyrelor.utils.controls.SWAGRatingBar;
import com.cyrelor.utils.controls.TransparentMessageFragment;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;
import com.cyrelor.utils.entities.OrderHistoryItem;
import com.cyrelor.utils.entities.RequestStatus;
import com.cyrelor.utils.tasks.GetOrdersHistoryTask;

import java.text.SimpleDateFormat;
import java.util.List;

public abstract class OrdersHistoryFragment extends DrawerFragmentBase implements IActionBarContainer,
    TransparentMessageFragment.ITransparentMessageContainer, GetOrdersHistoryTask.IOrdersHistoryUploaded
{

    public static final String TAG = "OrdersHistoryFragment";

    protected abstract int getLayoutId();

    protected abstract boolean isGeek();

    public ProgressBar progressBar;

    public ListView ordersListView;

    public ViewGroup historyIsEmpty;

    public SWAGActionBar actionBar;

    public static final String FROM_PROFILE = "fromProfile";

    /**
     * Set from the FROM_PROFILE argument. It decides whether the left action-bar button goes back
     * or opens the drawer.
     */
    public boolean fromProfile = false;

    @Override
    public void onStart()
    {
        super.onStart();

        ((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Orders History");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutId(), container, false);
        actionBar = (SWAGActionBar) view.findViewById(R.id.action_bar);
        actionBar.container = this;

        Bundle args = getArguments();
        // A missing key and a false value both leave the drawer button in place.
        if (args != null && args.containsKey(FROM_PROFILE) && args.getBoolean(FROM_PROFILE))
        {
            actionBar.setDrawerButtonVisible(false);
            actionBar.setLeftButtonVisible(true);
            actionBar.setLeftButtonText(R.string.back_button);
            fromProfile = true;
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Offline, nothing below runs: the view fields stay null and no history is requested.
        if (((SWAGUtilsApp) getActivity().getApplication()).checkInternetConnection(
            getActivity()))
        {
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            ordersListView = (ListView) view.findViewById(android.R.id.list);
            historyIsEmpty = (ViewGroup) view.findViewById(android.R.id.empty);
            // Must come after historyIsEmpty is found, because it looks up child views inside that
            // group.
            configureUIAccordingToType();
            GetOrdersHistoryTask.getOrdersHistoryTaskInstance(this, this, getActivity())
                .execute();
        }
    }

    private void configureUIAccordingToType()
    {
        // Clients get the client text and geeks get the geek text for the empty state.
        String message = !isGeek() ? getString(R.string.order_history_client_center_text) :
            getString(R.string.order_history_geek_center_text);
        ((TextView) historyIsEmpty.findViewById(R.id.center_text)).setText(message);

        TextView contact_us_tv = (TextView) historyIsEmpty.findViewById(R.id.bottom_text);

        ClickableSpan clickableSpanStats = new ClickableSpan()
        {
            @Override
            public void onClick(View textView)
            {
                ((IDrawerActivity) OrdersHistoryFragment.this.getActivity()).onContactUsClicked();
            }
        };

        // The span runs from 0 to the full length, so the whole existing text becomes the link. A
        // 10-character text gets spans over 0..10.
        SpannableString stringToSpan = new SpannableString(contact_us_tv.getText());
        int spanStart = 0;
        int spanEnd = stringToSpan.length();
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either end of the span is not absorbed
        // into the clickable span.
        stringToSpan.setSpan(clickableSpanStats, spanStart, spanEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringToSpan.setSpan(new UnderlineSpan(), spanStart, spanEnd, 0);

        // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpan.
        contact_us_tv.setMovementMethod(LinkMovementMethod.getInstance());
        contact_us_tv.setText(stringToSpan);
    }

    @Override
    public void onLeftButtonClicked()
    {
        if (fromProfile)
        {
            onCancelPressed();
        } else
        {
            onDrawerButtonPressed();
        }
    }

    private void onCancelPressed()
    {
        getActivity().onBackPressed();
    }

    @Override
    public void onRightButtonClicked()
    {
    }

    @Override
    public boolean onMessageClose()
    {
        // Pops the "TransparentMessageFragment" entry and every entry above it from the child back
        // stack, synchronously.
        getChildFragmentManager().popBackStackImmediate("TransparentMessageFragment",
            FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return false;
    }

    @Override
    public void onStartOrdersHistoryUpload()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onOrdersHistoryUploaded(List<OrderHistoryItem> ordersItems)
    {
        progressBar.setVisibility(View.GONE);
        // An adapter with no items shows historyIsEmpty. A null result installs no adapter, and
        // the ListView then shows the empty view as well.
        ordersListView.setEmptyView(historyIsEmpty);
        ordersListView.setVisibility(View.VISIBLE);
        if (ordersItems != null)
        {
            ordersListView.setAdapter(new OrdersListAdapter(getActivity(), ordersItems));
        }
    }

    /**
     * Failures and the prepare callback are ignored, so the avatar keeps whatever it showed
     * before.
     */
    private abstract class CustomTarget implements Target
    {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom)
        {
            // Forwards to the one-argument overload, so subclasses only handle the bitmap; the
            // load source is dropped.
            onBitmapLoaded(bitmap);
        }

        public abstract void onBitmapLoaded(Bitmap bitmap);

        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {
        }
    }

    private class OrdersListAdapter extends BaseAdapter
    {
        private List<OrderHistoryItem> items;

        private Context context;

        private Picasso picasso;

        public OrdersListAdapter(Context context, List<OrderHistoryItem> items)
        {
            this.items = items;
            this.context = context;
            // Picasso is obtained only when a context is available.
            if (context != null)
            {
                picasso = Picasso.with(context);
            }
        }

        @Override
        public int getCount()
        {
            // A null list and an empty list both count as zero rows.
            return items != null && !items.isEmpty() ? items.size() : 0;
        }

        @Override
        public OrderHistoryItem getItem(int i)
        {
            return items != null && !items.isEmpty() ? items.get(i) : null;
        }

        @Override
        public long getItemId(int i)
        {
            return items.indexOf(getItem(i));
        }

        @Override
        public int getItemViewType(int position)
        {
            return -1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup)
        {
            final ViewHolder holder;

            // Row views are found once per inflated view and cached in a ViewHolder kept in the
            // view's tag. Recycled views read the holder back instead of searching the view tree
            // again.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(context).
                    inflate(R.layout.list_item_order_history, null);
                holder = new ViewHolder();

                holder.childLayout = (ViewGroup) convertView.findViewById(R.id.child_layout);
                holder.parentLayout = (ViewGroup) convertView.findViewById(R.id.parent_layout);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.first = (TextView) convertView.findViewById(R.id.first);
                holder.second = (TextView) convertView.findViewById(R.id.second);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.rating = (SWAGRatingBar) convertView.findViewById(R.id.rating);
                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            OrderHistoryItem item = getItem(position);
            // Rows whose order has neither a customer nor a geek are returned without binding any
            // text.
            if (item == null || (item.Customer == null && item.Geek == null))
            {
                return convertView;
            }

            holder.date.setText(getDate(item));
            holder.status.setText(getStatus(item));

            // Cancelled, rejected, missed and timed-out orders show a red status with no rating or
            // description. All other orders show a blue status, the rating and the description.
            if (isOrderFailedStatus(item))
            {
                holder.status.setTextColor(getResources().getColor(R.color.swagRedColor));
                holder.rating.setVisibility(View.GONE);
                holder.description.setVisibility(View.GONE);
            } else
            {
                holder.status.setTextColor(getResources().getColor(R.color.swagBlue));
                holder.description.setVisibility(View.VISIBLE);
                holder.rating.setVisibility(View.VISIBLE);
                holder.rating.setRating(getRating(item));
                holder.description.setText(item.Description);
            }

            holder.first.setText(getFirstName(item));
            holder.second.setText(getSecondName(item));

            String url = getAvatarUrl(item);
            // An empty URL falls back to the default avatar. Timed-out orders always do. The
            // placeholder also shows until this row's own avatar arrives.
            holder.avatar.setTag(null);
            holder.avatar.setImageResource(R.drawable.ic_no_avatar);
            if (!url.isEmpty())
            {
                Target target = new CustomTarget()
                {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap)
                    {
                        // The row may have been recycled for another position since this request
                        // began. Only the target currently stored in the avatar's tag may set the
                        // bitmap, so late results for old rows are dropped.
                        if (holder.avatar.getTag() == this)
                        {
                            holder.avatar.setImageBitmap(bitmap);
                        }
                    }
                };
                // Keeping the target in the view's tag also holds a strong reference to it while
                // Picasso loads.
                holder.avatar.setTag(target);
                // The request is tagged with the row position.
                picasso.load(url)
                    .tag(position)
                    .into(target);
            }

            holder.parentLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view1)
                {
                    // The current visibility of the child section decides the direction: a gone
                    // section expands and any other collapses.
                    if (holder.childLayout.getVisibility() == View.GONE)
                    {
                        AnimationUtils.expandAnimation(holder.childLayout);
                    } else
                    {
                        AnimationUtils.collapseAnumation(holder.childLayout);
                    }
                }
            });
            return convertView;
        }

        private String getAvatarUrl(OrderHistoryItem item)
        {
            // Takes the other party's image URL. A geek sees the customer's ImageUrl, and a client
            // sees the geek's. A timeout, or a missing other party, gives "", which leaves the
            // default avatar in place.
            return item.getRequestStatus() == RequestStatus.OrderTimeout ? "" :
                isGeek() ? (item.Customer != null ? item.Customer.ImageUrl : "") :
                    (item.Geek != null ? item.Geek.ImageUrl : "");
        }

        private float getRating(OrderHistoryItem item)
        {
            // A client sees the rating stored as GeekRating, and a geek sees the CustomerRating.
            return !isGeek() ? item.GeekRating : item.CustomerRating;
        }

        private String getFirstName(OrderHistoryItem item)
        {
            // On a timeout the row shows the matching "not found" string. Otherwise a geek sees
            // the customer's CompanyName and a client sees the geek's FirstName, with the "not
            // found" string when that party is null.
            return item.getRequestStatus() == RequestStatus.OrderTimeout ? (isGeek() ?
                getString(R.string.client_not_found) : getString(R.string.geek_not_found)) :
                (isGeek() ? (item.Customer != null ? item.Customer.CompanyName :
                    getString(R.string.client_not_found)) :
                    (item.Geek != null ? item.Geek.FirstName : getString(R.string.geek_not_found)));
        }

        private String getSecondName(OrderHistoryItem item)
        {

            // A geek sees the customer's FirstName followed by a space. A client sees the geek's
            // last-name initial and a dot, so LastName "Smith" gives "S.". A timeout, a null party
            // or an empty last name gives "".
            return item.getRequestStatus() == RequestStatus.OrderTimeout ? "" : isGeek() ?
                (item.Customer != null ? (item.Customer.FirstName + " ") : "") :
                (item.Geek != null && item.Geek.LastName != null && !item.Geek.LastName.isEmpty() ?
                    (item.Geek.LastName.substring(0, 1) + ".") : "");
        }

        private boolean isOrderFailedStatus(OrderHistoryItem item)
        {
            // These four statuses count as failed and drive the red styling in getView.
            return (item.getRequestStatus() == RequestStatus.Cancelled ||
                item.getRequestStatus() == RequestStatus.Rejected ||
                item.getRequestStatus() == RequestStatus.Missed ||
                item.getRequestStatus() == RequestStatus.OrderTimeout);
        }

        private String getStatus(OrderHistoryItem item)
        {
            return RequestStatus.toString(item.getRequestStatus());
        }

        private String getDate(OrderHistoryItem item)
        {
            String formattedDate = "";
            if (item.creationDate != null)
            {
                // Puts the date on the first line and the 24-hour time on the second, using the
                // default locale and time zone. A null creationDate yields "".
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd\nHH:mm");
                formattedDate = format.format(item.creationDate.getTime());
            }
            return formattedDate;
        }

        /**
         * Holds one row's views after a single lookup; it is stored in the row view's tag.
         */
        class ViewHolder
        {
            ViewGroup childLayout;
            ViewGroup parentLayout;
            TextView date;
            TextView status;
            ImageView avatar;
            ProgressBar progress;
            TextView first;
            TextView second;
            TextView description;
            SWAGRatingBar rating;
        }
    }
}
