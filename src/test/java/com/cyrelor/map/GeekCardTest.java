/*
 * Exercises the geek card on the map screen: the card opened by tapping a geek's marker, the
 * photo, badge, review, skills, video and interview screens it opens, and the contact options for
 * a geek who accepted an order. Tests prepare backend data through the web modules by setting the
 * shared static WebServiceInteraction.token to a geek's or customer's login, and start or openMap
 * later replaces that token with the customer's. card() finds the marker whose latitude maps to
 * the name in GEEKS, taps it, and waits until the pager is idle before returning that geek's page.
 * dialog() searches the pager's pages for a tagged dialog, and photo() moves the paused main
 * looper forward until the photo has loaded.
 */
package com.cyrelor.map;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.TestAccounts;
import com.cyrelor.utils.controls.GeeksViewPagerFragment;
import com.cyrelor.utils.controls.map.SelectedGeekFragment;
import com.cyrelor.utils.entities.GeekProfile;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.entities.UserRole;
import com.cyrelor.utils.webserviceinteraction.GeekModule;
import com.cyrelor.utils.webserviceinteraction.ImageModule;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The geek's card from a marker, what it opens, and contacting a geek who took the job. */
public class GeekCardTest extends MapScreenBase {

	/** Gil sets his photo and a public interview video in his own app. */
	static void gilPhotoAndVideo() throws Exception {
		// The token is Gil's for the three calls below, so the avatar and profile changes land on
		// his account.
		WebServiceInteraction.token = login(UserRole.Geek, "gil@example.com", "geek10");
		// Any bitmap gives Gil a stored avatar; the 16x16 size is enough for photo() to report
		// "served photo".
		ImageModule.setUserAvatar(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
		// The whole profile is fetched, two fields are changed and it is sent back, so the other
		// fields keep the server's values.
		GeekProfile profile = GeekModule.getUserProfile().Data;
		profile.VideoUrl = "https://video.example.com/gil.mp4";
		profile.IsVideoPublic = true;
		// Gil's login stays in the shared token until a later start or openMap replaces it with
		// the customer's.
		GeekModule.sendGeekProfile(profile);
	}

	/**
	 * Taps the geek's marker; his card shows once his details have come. Each details answer
	 * rebuilds the pager's pages, and one tap may fetch them more than once: the card is taken
	 * when no fetch is left and nothing waits on the looper.
	 */
	View card(String name) {
		// A marker matches only when its exact latitude is a key of GEEKS and maps to this name;
		// an unknown latitude gives null, and name.equals(null) is false, so that marker is
		// skipped.
		for (Marker m : map.getMap().getMarkers())
			if (name.equals(GEEKS.get(m.getPosition().latitude)))
				map.getMap().performMarkerClick(m);
		// A one-element array lets the lambda below store the page view while the variable stays
		// effectively final.
		View[] card = {null};
		waitFor(() -> {
			// While running(...) is true for the pager's class or the main looper still has queued
			// work, a later details answer could rebuild the pages, so the check returns false and
			// waitFor polls again.
			if (running(GeeksViewPagerFragment.class.getName()) || !shadowOf(Looper.getMainLooper()).isIdle())
				return false;
			Fragment pager = map.getChildFragmentManager().findFragmentByTag("GeeksViewPagerFragment");
			// Until the pager fragment exists, the loop runs over an empty list and the wait goes
			// on.
			for (Fragment f : pager == null ? List.<Fragment>of() : pager.getChildFragmentManager().getFragments())
				if (f != null && f.getView() != null && text(f.getView(), R.id.geek_name).equals(name.toUpperCase()))
					card[0] = f.getView();
			// The card counts as shown only when some page's geek_name equals the name upper-cased
			// (for example "Gil" becomes "GIL"); if several pages match, the last one wins.
			return card[0] != null;
		});
		return card[0];
	}

	DialogFragment dialog(String tag) {
		// The pager must exist here; a null pager makes the loop below throw instead of returning
		// null.
		Fragment pager = map.getChildFragmentManager().findFragmentByTag("GeeksViewPagerFragment");
		for (Fragment f : pager.getChildFragmentManager().getFragments())
			if (f != null && f.getChildFragmentManager().findFragmentByTag(tag) != null)
				return (DialogFragment) f.getChildFragmentManager().findFragmentByTag(tag);
		// Null means no pager page has a fragment under this tag yet, which lets callers use this
		// inside waitFor.
		return null;
	}

	/** What the card's photo shows once loaded: Picasso's drawable for a served photo, else the no-avatar icon. */
	static String photo(View card) {
		// The progress view counts as GONE only after loading ends, and ticking moves the paused
		// looper 100 ms on each poll so Picasso's delayed result can arrive.
		ImageView photo = card.findViewById(R.id.geek_avatar);
		waitFor(ticking(() -> card.findViewById(R.id.progress_geek_photo).getVisibility() == View.GONE));
		// The drawable's simple class name is the only test: "PicassoDrawable" means the served
		// photo, and any other drawable counts as the no-avatar icon.
		return photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable") ? "served photo" : "no-avatar icon";
	}

	@Test
	public void markerTapShowsTheCardWithItsDetailsPhotoBadgesReviewsSkillsVideoAndInterview() throws Exception {
		// Gil's photo and video are set before the customer's map opens, so the card's first
		// details fetch already includes them.
		gilPhotoAndVideo();
		// The GPS fix is set before openMap, whose my-location step centres the map on it.
		locate(32.08, 34.78);
		openMap(TestAccounts.signUp(TestAccounts.uniqueEmail()));
		myLocation();
		View card = card("Gil");
		assertEquals("$40/hr", text(card, R.id.geek_price));
		assertEquals("(2)", text(card, R.id.people_rated));
		assertEquals("2 requests: 0 cancelled, 2 completed", text(card, R.id.requests));
		assertEquals("Can arrive in 1 min", text(card, R.id.arrival_time));
		assertEquals("Skills & certificates (4)", text(card, R.id.geek_skills));
		assertEquals("served photo", photo(card));
		// A tap on the photo opens the zoomed view as a dialog inside the pager page, which is why
		// dialog() finds it there.
		card.findViewById(R.id.geek_avatar).performClick();
		waitFor(() -> dialog("ZoomedPhotoFragment") != null);
		// Fragment.instantiate throws if the dialog's class cannot be rebuilt from its class name
		// and arguments, so this checks it would survive a device turn.
		remake(dialog("ZoomedPhotoFragment"));
		dialog("ZoomedPhotoFragment").dismiss();

		synchronized (server) { // a device draws the dialog before the badge's details come back
			((LinearLayout) card.findViewById(R.id.ll_badges)).getChildAt(0).performClick();
			// The click and a 50 ms advance of the main looper both run while holding the server
			// object's lock, so the badge dialog is created before the block is left.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		DialogFragment badge = dialog("BaseBadgeDialogFragment");
		ListView files = badge.getView().findViewById(R.id.file_list);
		// The file list gets its adapter only after the badge's details arrive, so the description
		// and count are read after this wait.
		waitFor(() -> files.getAdapter() != null);
		assertEquals("Top rated", text(badge.getView(), R.id.badge_description));
		assertEquals(1, files.getAdapter().getCount());
		// Back on the dialog closes the badge so the card is reachable for the next tap.
		badge.getDialog().onBackPressed();

		card.findViewById(R.id.people_rated).performClick();
		waitFor(() -> child("GeekReviewListFragment") != null);
		ListView reviews = child("GeekReviewListFragment").getView().findViewById(android.R.id.list);
		waitFor(() -> reviews.getAdapter() != null);
		// Position 0 is built through the adapter's getView, so the first review row is checked as
		// the list would draw it.
		View latest = reviews.getAdapter().getView(0, null, reviews);
		assertEquals(2, reviews.getAdapter().getCount());
		assertEquals("Blue Harbor Design", text(latest, R.id.name));
		assertEquals("Review: Good, a bit late", text(latest, R.id.review_comment));
		// Back on the drawer leaves the review list and returns to the card.
		drawer.onBackPressed();

		card.findViewById(R.id.geek_skills).performClick();
		waitFor(() -> child("ViewSkillsFragment") != null);
		ViewSkillsFragment skills = child("ViewSkillsFragment");
		waitFor(() -> skills.getChildFragmentManager().findFragmentByTag("tab1") != null);
		assertEquals(List.of("Software", "Web", "JavaScript", "PHP", "IT support", "Networking", "Windows"),
				rows(skills.getChildFragmentManager().findFragmentByTag("tab1")));
		// The second tab's fragment is created only once the tab is selected, hence the wait that
		// follows.
		skills.skillsTabHost.setCurrentTabByTag("tab2");
		waitFor(() -> skills.getChildFragmentManager().findFragmentByTag("tab2") != null);
		assertEquals(List.of("Networking", "Network associate"), rows(skills.getChildFragmentManager().findFragmentByTag("tab2")));
		drawer.onBackPressed();
		// Waiting until the skills screen is gone keeps the next tap from landing while it is
		// still closing.
		waitFor(() -> child("ViewSkillsFragment") == null);

		card.findViewById(R.id.tv_geek_interview).performClick();
		waitFor(() -> dialog("ShowVideoDialogFragment") != null);
		View video = dialog("ShowVideoDialogFragment").getView();
		assertEquals("Gil  interview", text(video, R.id.title));
		// The WebView's last loaded URL is the one sent in gilPhotoAndVideo, so the public video
		// reached the card.
		assertEquals("https://video.example.com/gil.mp4", shadowOf((WebView) video.findViewById(R.id.wvDialog)).getLastLoadedUrl());
		dialog("ShowVideoDialogFragment").getDialog().onBackPressed();

		card.findViewById(R.id.request_interview_btn).performClick();
		// On success the interview confirmation is added to the map's own child fragments, not to
		// the pager.
		waitFor(() -> map.getChildFragmentManager().findFragmentByTag("InterviewRequestSuccessFragment") != null);
		remake(map.getChildFragmentManager().findFragmentByTag("InterviewRequestSuccessFragment"));
		// The interview request appears in the backend's outbox as an "Interview" entry; this
		// reads the first one.
		Map<String, Object> interview = mails("Interview").get(0);
		assertEquals(List.of("gil@example.com", 100), List.of(interview.get("To"), interview.get("MaxPriceRate")));
		// The pager is gone after the request succeeds; the failing case below checks the card
		// staying open instead.
		assertNull(map.getChildFragmentManager().findFragmentByTag("GeeksViewPagerFragment"));
	}

	@Test
	public void aGeekWithoutPhotoShowsThePlaceholderAndAFailedInterviewRequestLeavesTheCardOpen() throws Exception {
		locate(32.08, 34.78);
		openMap(TestAccounts.signUp(TestAccounts.uniqueEmail()));
		myLocation();
		// Omer never set a photo, unlike Gil in gilPhotoAndVideo.
		View card = card("Omer");
		assertEquals("no-avatar icon", photo(card));

		// Only the next interview call fails, with this message as the answer's text.
		server.failNext("/api/Interview/New", "500", "Interviews are paused");
		card.findViewById(R.id.request_interview_btn).performClick();
		// String.valueOf turns a null message into "null", so the wait goes on until the error's
		// text is the alert's message.
		waitFor(() -> "Interviews are paused".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		for (Dialog shown : ShadowDialog.getShownDialogs()) // the "Sending..." progress went with the answer
			assertFalse(shown.isShowing());
		assertEquals(MapFragment.Mode.GeekDetails, map.getMode()); // the card stays open
	}

	@Test
	public void theGeekWhoTookTheJobCanBeCalledTextedAndMailed() throws Exception {
		String customer = TestAccounts.signUp(TestAccounts.uniqueEmail());
		WebServiceInteraction.token = customer;
		Request job = new Request();
		job.sourcePlace = new MapPlace(new LatLng(32.08, 34.78), "Ibn Gabirol St 100, Tel Aviv-Yafo, Israel");
		job.geekID = 10L;
		// The customer's token is set, so the order is requested as the customer for geek 10; Data
		// holds the new order's id.
		long order = OrderModule.requestGeek(job).Data;
		// The token switches to Gil only to accept the order; start below puts the customer's
		// token back.
		WebServiceInteraction.token = login(UserRole.Geek, "gil@example.com", "geek10");
		OrderModule.accept(order); // in Gil's app
		start(customer);
		waitFor(() -> child("RequestProcessingFragment") != null);
		Fragment following = child("RequestProcessingFragment");
		// The contact card lives inside the order screen's child fragments under
		// SelectedGeekFragment.TAG.
		waitFor(() -> following.getChildFragmentManager().findFragmentByTag(SelectedGeekFragment.TAG) != null);
		View card = following.getChildFragmentManager().findFragmentByTag(SelectedGeekFragment.TAG).getView();

		// The names come from adapter items 1 onward, and position 1 is the first of them, "Call".
		assertEquals(List.of("Call", "Text", "Email"), contact(card, 1));
		// Each started() call takes the next intent the activity started, so every contact pick
		// here is checked right after it.
		assertEquals(Intent.ACTION_DIAL + " tel:+972541000010", started());
		contact(card, 2);
		assertEquals(Intent.ACTION_VIEW + " sms:+972541000010", started());
		contact(card, 3);
		waitFor(() -> child("EmailDialog") != null);
		View mail = child("EmailDialog").getView();
		((TextView) mail.findViewById(R.id.email_subject)).setText("Door code");
		mail.findViewById(R.id.send_button).performClick(); // no text yet: nothing is sent
		assertEquals(List.of(), mails("Email"));
		waitFor(() -> mail.findViewById(R.id.progress).getVisibility() != View.VISIBLE); // that send is over
		((TextView) mail.findViewById(R.id.email_body)).setText("Ring 12");
		mail.findViewById(R.id.send_button).performClick();
		// The dialog closes only after a send with both subject and body filled in.
		waitFor(() -> child("EmailDialog") == null);
		Map<String, Object> sent = mails("Email").get(0);
		assertEquals(List.of("gil@example.com", "Door code", "Ring 12"), List.of(sent.get("To"), sent.get("Subject"), sent.get("Body")));
	}

	/** Opens the contact list from the card, taps the option at this position (1 first) and returns the options. */
	List<String> contact(View card, int position) {
		card.findViewById(R.id.contact).performClick();
		waitFor(() -> child("ContactDialog") != null);
		ListView options = child("ContactDialog").getView().findViewById(R.id.options);
		List<String> names = new ArrayList<>();
		// Starting at 1 leaves item 0 out, so names.get(0) is the option at position 1 and the
		// caller's positions line up with the returned list.
		for (int i = 1; i < options.getAdapter().getCount(); i++)
			names.add((String) options.getAdapter().getItem(i));
		options.performItemClick(null, position, position);
		// Waiting for the list to close lets the next contact() call open a fresh one.
		waitFor(() -> child("ContactDialog") == null);
		return names;
	}

	String started() {
		// getNextStartedActivity takes one intent per call, so with no started activity the intent
		// is null and the line below throws.
		Intent intent = shadowOf(main).getNextStartedActivity();
		return intent.getAction() + " " + intent.getData();
	}
}
