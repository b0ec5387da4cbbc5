/*
 * Drives the contact-us screen from drawer item 4 as a user would. The first test checks that
 * sending needs a chosen subject and then a non-blank body, and that a valid send shows a
 * thank-you overlay, resets the form and reaches the backend outbox. The second test checks the
 * customer-care dial intent and the FAQ link inside the text. Every tap goes through click, which
 * runs the main looper, so toasts and fragments exist before the asserts read them.
 */
package com.cyrelor.profile;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.utils.activities.AcWebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Contact us from the drawer. */
public class ContactUsTest extends DrawerScreenBase {

	@Test
	public void subjectAndBodyAreRequiredThenTheMessageIsSentAndTheFormReset() throws Exception {
		Fragment contact = open(4, "ContactUsFragment");
		View v = contact.getView();
		Spinner subjects = (Spinner) v.findViewById(R.id.subjects_spinner);
		EditText body = (EditText) v.findViewById(R.id.email_body);
		// With nothing chosen, the subject check fires before the body check, so this toast names
		// the subject.
		click(v, R.id.send);
		assertEquals(main.getString(R.string.subject_required), ShadowToast.getTextOfLatestToast());
		subjects.setSelection(1);
		// Only spaces: the body check treats this as empty, so the second toast names the body.
		body.setText("  ");
		click(v, R.id.send);
		assertEquals(main.getString(R.string.body_required), ShadowToast.getTextOfLatestToast());
		body.setText("The printer is jammed");
		click(v, R.id.send);
		waitFor(() -> contact.getChildFragmentManager().findFragmentByTag("TransparentMessageFragment") != null);
		Fragment thanks = contact.getChildFragmentManager().findFragmentByTag("TransparentMessageFragment");
		assertEquals(main.getString(R.string.we_received_your_request), ((TextView) thanks.getView().findViewById(R.id.text)).getText().toString());
		// A successful send puts the spinner back on its first position and clears the body.
		assertEquals(0, subjects.getSelectedItemPosition());
		assertEquals("", body.getText().toString());
		// Reads the newest outbox entry, the one this send just produced.
		Map<String, Object> sent = server.outbox().get(server.outbox().size() - 1);
		assertEquals("ContactUs", sent.get("Type"));
		// Spinner position 1, chosen above, is sent as this subject text.
		assertEquals("Technical support", sent.get("Subject"));
		assertEquals("The printer is jammed", sent.get("Body"));
	}

	@Test
	public void careDialsAndTheFaqOpensTheWebView() throws Exception {
		View v = open(4, "ContactUsFragment").getView();
		click(v, R.id.care);
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:" + main.getString(R.string.customer_care_number)), dial.getData());
		TextView faq = (TextView) v.findViewById(R.id.faq);
		ClickableSpan[] links = ((Spanned) faq.getText()).getSpans(0, faq.length(), ClickableSpan.class);
		// The clickable span covers only this word of the text, not the whole sentence.
		assertEquals("FAQs", faq.getText().subSequence(((Spanned) faq.getText()).getSpanStart(links[0]), ((Spanned) faq.getText()).getSpanEnd(links[0])).toString());
		// Calling the span's onClick directly stands in for a tap on the linked word.
		links[0].onClick(faq);
		AcWebView web = follow(main);
		// The web view must have been started with a URL extra to load.
		assertNotNull(web.getIntent().getStringExtra("extra_url"));
	}
}
