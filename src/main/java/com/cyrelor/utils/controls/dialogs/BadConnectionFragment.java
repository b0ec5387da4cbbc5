/*
 * Shows an offline screen whose single button rechecks connectivity. retry first asks the
 * application whether a network is present, and only then runs a background call to
 * UserModule.checkConnection. While that call runs, the image is hidden, a progress bar is shown
 * and the button is disabled. A false result or an exception restores that state, while success
 * pops the back stack and tells an ILoaderHandler fragment the connection is back. The task is
 * kept in a field so onDestroyView can cancel it.
 */
package com.cyrelor.utils.controls.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.tasks.MyAsyncLoader;
import com.cyrelor.utils.webserviceinteraction.UserModule;

import java.util.List;

/**
 * Shown when there is no network connection. The "try again" button checks the
 * connection again; on success this fragment is popped and the loader handler
 * below it is notified.
 */
public class BadConnectionFragment extends Fragment {

    /**
     * Views bound in onCreateView and switched between the idle state (image shown, button
     * enabled) and the checking state (progress shown, button disabled).
     */
    Button tryAgainBtn;
    ImageView badConnectionIv;
    ProgressBar connectionProgress;
    /**
     * Latest connection check, kept so onDestroyView can cancel it; it stays null until retry
     * starts one.
     */
    AsyncTask checkTokenTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SWAGLogger.Log(BadConnectionFragment.class.getSimpleName(), "onCreateView");
        View view = inflater.inflate(R.layout.fragment_bad_connection, container, false);
        tryAgainBtn = (Button) view.findViewById(R.id.try_again);
        badConnectionIv = (ImageView) view.findViewById(R.id.bad_connection_iv);
        connectionProgress = (ProgressBar) view.findViewById(R.id.connection_progress_bar);
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SWAGLogger.Log(BadConnectionFragment.class.getSimpleName(), "Try again");
                retry();
            }
        });
        return view;
    }


    /**
     * Two stages: a local connectivity test, then the server call. With no network the task is
     * never created and the idle state is simply reapplied.
     */
    private void retry() {
        if (((SWAGUtilsApp) getActivity().getApplication()).checkInternetConnection()) {
            checkTokenTask = new AsyncTask<Void, Void, Boolean>() {

                String exception;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    badConnectionIv.setVisibility(View.GONE);
                    connectionProgress.setVisibility(View.VISIBLE);
                    tryAgainBtn.setEnabled(false);
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean b;
                    try {
                        // Any exception counts as a failed check, so the user sees the retry state
                        // again rather than an error.
                        b = UserModule.checkConnection();
                    } catch (Exception e) {
                        exception = e.getMessage();
                        e.printStackTrace();
                        b = false;
                    }
                    return b;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (isCancelled()) {
                        onRequestNotSucceded();
                    } else {
                        if (result) {
                            onRequestSucceded();
                        } else {
                            onRequestNotSucceded();
                        }
                    }
                }
            }.execute();

        } else {
            onRequestNotSucceded();
        }
    }

    /**
     * popBackStack is queued rather than run immediately, which is why this fragment can still
     * appear in the list read afterwards.
     */
    private void onRequestSucceded() {
        SWAGLogger.Log(BadConnectionFragment.class.getSimpleName(), "onRequestSucceded");
        getActivity().getSupportFragmentManager().popBackStack();
        SWAGLogger.Log(BadConnectionFragment.class.getSimpleName(), "onRequestSucceded after popBackStack");
        // Only the first ILoaderHandler in the manager's list, the screen under this one, is
        // notified; the list may hold empty slots, and this fragment may come first. With none,
        // no one is told the connection came back.
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        for (int i = 0; fragments != null && i < fragments.size(); i++)
            if (fragments.get(i) instanceof MyAsyncLoader.ILoaderHandler) {
                SWAGLogger.Log(BadConnectionFragment.class.getSimpleName(), "callback found");
                ((MyAsyncLoader.ILoaderHandler) fragments.get(i)).onConnectionRecovered();
                break;
            }
    }

    /**
     * Restores the idle state; also used when the device has no network, so the button is
     * re-enabled even if no task ran.
     */
    private void onRequestNotSucceded() {
        badConnectionIv.setVisibility(View.VISIBLE);
        connectionProgress.setVisibility(View.GONE);
        tryAgainBtn.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        // The task's callbacks update this fragment's views, so it is handed to Utils.cancelTask
        // before those views go away.
        Utils.cancelTask(checkTokenTask);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((SWAGUtilsApp) getActivity().getApplication()).sendTracker("BadConnection");
        SWAGLogger.Log(BadConnectionFragment.class.getSimpleName(), "onStart");
    }
}
