/*
 * Shows a web page in a dialog with a title and a loading indicator. newInstance stores the url
 * and title in the fragment's arguments, and onCreateView reads both back to fill the title and
 * start the load. The WebViewClient hides the indicator once a page finishes. onDestroyView tears
 * down the WebView that onCreateView created, so it relies on onCreateView having run first.
 */
package com.cyrelor.utils.controls.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyrelor.utils.R;

/**
 * Plays a geek's interview video from its web address in a WebView, titled with the given title.
 * The spinner shows until the page has loaded.
 */
public class ShowVideoDialogFragment extends DialogFragment {

    /**
     * Kept so that onDestroyView reaches the same WebView that onCreateView set up.
     */
    private WebView webView;

    /**
     * The url and title travel in the arguments so the dialog can be rebuilt when recreated.
     */
    public static ShowVideoDialogFragment newInstance(String url, String title) {
        ShowVideoDialogFragment frag = new ShowVideoDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout shows the title itself.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the DialogFragment attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.video_dialog, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString("title"));

        final View progress = view.findViewById(R.id.pbVideoLoading);
        webView = (WebView) view.findViewById(R.id.wvDialog);
        // Video pages need scripts, and the chrome client lets their players go full screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page, later navigations included; hiding the indicator
                // once is enough, since nothing here makes it visible again.
                progress.setVisibility(View.GONE);
            }
        });
        // The load starts only after both clients are set, so the finish callback cannot be
        // missed.
        webView.loadUrl(getArguments().getString("url"));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops the playback along with the dialog; a WebView is destroyed once detached.
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        super.onDestroyView();
    }
}
