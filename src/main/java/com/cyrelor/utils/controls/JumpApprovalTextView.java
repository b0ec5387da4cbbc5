/*
 * Text view that shows a sentence with one part colored and clickable; a click opens AcWebView
 * with the stored url in the "extra_url" extra. init runs from each constructor, where no text is
 * set yet, so only padding and size apply. It runs again from setTextAndUrl, which builds the
 * link.
 */
package com.cyrelor.utils.controls;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyrelor.utils.R;
import com.cyrelor.utils.activities.AcWebView;

/**
 * This text view opens the in-app web view when the linked part of the text is clicked.
 */
public class JumpApprovalTextView extends TextView {

    private String entireText;
    private String spanText;
    private String url;

    public JumpApprovalTextView(Context context) {
        super(context);
        init();
    }

    public JumpApprovalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JumpApprovalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * spanText must be non-null and occur in entireText; only its first occurrence becomes the
     * link.
     */
    public void setTextAndUrl(String entireText, String spanText, String url){
        this.entireText = entireText;
        this.spanText = spanText;
        this.url = url;

        init();
    }

    private void init(){

        // Keep the text away from the left and right edges of the screen.
        this.setPadding(40, 10, 40, 10);
        // These values override ones from XML attributes, since init runs after the superclass
        // constructor. The padding is in pixels and the size in sp.
        this.setTextSize(18);

        // Make the span text a clickable link.
        if(entireText != null) {
            SpannableString str = new SpannableString(entireText);
            // LinkMovementMethod is what routes taps to the ClickableSpan.
            this.setMovementMethod(LinkMovementMethod.getInstance());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    // Open the url in the in-app web view.
                    Intent intent = new Intent(getContext(), AcWebView.class);
                    intent.putExtra("extra_url", url);
                    getContext().startActivity(intent);
                }
            };
            int startIndex = entireText.indexOf(spanText);
            int endIndex = entireText.indexOf(spanText) + spanText.length();
            str.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.swagBlueColor)), startIndex, endIndex, 0);
            this.setText(str);
        }
    }
}
