/*
 * Shows the waiting screen after a request is sent or scheduled, with a cancel action. When the
 * pending request targets the geek stored under the "requestedGeek" preference, it also shows a
 * countdown of the request's TimeToAccept. Cancelling asks for a reason in a dialog, then runs an
 * async server cancel; on success it tells the request manager and resets the map container. The
 * countdown is a static Timer that fires every second, decrements TimeToAccept on the shared
 * pending request and updates the text on the UI thread. It stops at zero, on a confirmed cancel,
 * or on detach.
 */
package com.cyrelor.map;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.SWAGClientAsyncTask;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebException;

import java.util.Timer;
import java.util.TimerTask;

public class RequestingFragment extends FragmentBase
{
  //region Enums

  public enum FragmentMode
  {
    /**
     * Requesting wires the cancel button to the reason dialog, while Scheduled sets up no cancel
     * handling in onViewCreated.
     */
    Requesting, Scheduled
  }

  //endregion

  //region Variables & Properties

  FragmentMode mode = FragmentMode.Requesting;
  Button cancelButton;
  TextView waitingText;
  TextView timerTextView;
  ProgressBar cancelProgress;
  /**
   * Kept so that a cancel tap while the previous cancel task is still running is ignored.
   */
  SWAGClientAsyncTask<Void, Boolean> task;

  //endregion

  //region Events

  public static final String TAG = "RequestingFragment";
  /**
   * Static, so one countdown is shared by all instances; setTimer cancels any earlier timer before
   * starting a new one.
   */
  public static Timer myTimer;
  public LinearLayout timerll;

  private View.OnClickListener onCancelRequest = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      cancelRequest();
    }
  };

  private void closeFragment()
  {
    // Asks the enclosing MapDrawerFragment to refresh the request status.
    MapDrawerFragment fragment = getParent(MapDrawerFragment.class);
    if (fragment != null)
    {
      fragment.updateRequestStatus();
    }
  }

  public void cancelRequest()
  {
    // While offline, a tap does nothing.
    if (SWAGApp.Instance.checkInternetConnection(getActivity()))
    {
      if (mode == FragmentMode.Requesting)
      {
        // Created Request - Cancel request
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
        {
          // We are in process of cancelling. Do nothing.
        }
        else
        {
          // Show dialog box with cancellation reason
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          // final so the positive-button listener can read the reason field and dismiss the
          // dialog.
          final AlertDialog dialog;

          builder.setTitle(getString(R.string.cancellation_reason))
              .setMessage(R.string.are_you_sure_cancel)
              .setView(LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reason_cancel, null))
              .setNegativeButton(R.string.oops, null)
              .setPositiveButton(getString(R.string.cancel_geek), null);
          dialog = builder.create();
          // getButton returns the button only after show(), so the positive listener is attached
          // afterwards; replacing it means the dialog closes only through the explicit dismiss
          // below.
          dialog.show();
          // Override the positive button, so we will be able to determine
          // if the user declared to cancel operation.
          dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              // Read the cancellation reason the user entered
              String reason = ((EditText)dialog.findViewById(R.id.et_reason)).getText()
                  .toString()
                  .trim();
              // The countdown stops and "requestedGeek" is cleared only once the user confirms.
              if (myTimer != null)
                myTimer.cancel();
              Prefs.clearPreferences(getActivity(), "requestedGeek");
              startCancelRequest(reason);
              dialog.dismiss();
              SWAGUtilsApp.logger.logEvent("Miss Job");
            }
          });
        }
      }
      else
      {
        // In Scheduled mode, cancelling only asks the parent to refresh the status; no server call
        // is made here.
        closeFragment();
      }
    }
  }

  public void startCancelRequest(final String reason)
  {
    task = new SWAGClientAsyncTask<Void, Boolean>(this)
    {
      //region Lifecycle

      @Override
      protected void onPreExecute()
      {
        // cancelButton and cancelProgress are set in onViewCreated only in Requesting mode, the
        // only mode that reaches this task.
        cancelButton.setVisibility(View.INVISIBLE);
        cancelProgress.setVisibility(View.VISIBLE);
        super.onPreExecute();
      }

      @Override
      public void onSuccess(Boolean result)
      {
        if (result)
        {
          // On success the request manager drops the request and the nearest IMapContainer resets
          // to its default fragment.
          SWAGApp.Instance.RequestManager.onCancelRequest();

          // Return to normal
          IMapContainer container = RequestingFragment.this.getParent(IMapContainer.class);
          if (container != null)
          {
            container.resetFragment();
          }
        }
        else
        {
          // A false result restores the cancel button so the user can try again; onFinish hides
          // the progress bar in either case.
          cancelButton.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onFail(String exception, String type)
      {
        super.onFail(exception, type);
        cancelButton.setVisibility(View.VISIBLE);
      }

      @Override
      protected ServerResponse<Boolean> doInBackground(Void... arg0)
      {
        // On an exception the response stays null, and the exception's message and, for a
        // WebException, its type are stored in the task's fields.
        ServerResponse<Boolean> response = null;
        try
        {
          response = OrderModule.cancelRequest(SWAGApp.Instance.RequestManager.getPendingRequest().requestId, reason);
        }
        catch (Exception e)
        {
          if (e instanceof WebException)
          {
            exceptionType = ((WebException)e).type;
          }
          exceptionMessage = e.getMessage();
          e.printStackTrace();
        }
        return response;
      }

      @Override
      public void onFinish()
      {
        cancelProgress.setVisibility(View.INVISIBLE);
      }

      //endregion
    };
    task.execute();
  }

  //endregion

  //region Lifecycle
  @Override
  public void onStart()
  {
    super.onStart();

    ((SWAGUtilsApp)getActivity().getApplication()).sendTracker("Order creation");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_map_requesting, container, false);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    if ((getArguments() != null) && getArguments().containsKey("FragmentMode"))
    {
      // The mode is read here, before the switch below picks the button wiring.
      mode = FragmentMode.valueOf(getArguments().getString("FragmentMode"));
    }

    waitingText = (TextView)view.findViewById(R.id.text_under_logo);
    cancelButton = (Button)view.findViewById(R.id.cancel_request);
    timerTextView = (TextView)view.findViewById(R.id.timer);
    timerll = (LinearLayout)view.findViewById(R.id.timer_layout);
    Request request = SWAGApp.Instance.RequestManager.getPendingRequest();

    SWAGLogger.Log(RequestingFragment.class.getSimpleName(), "request time to accept " );

    // The countdown is shown only when the pending request's geekID matches the "requestedGeek"
    // preference; -1 is returned when the preference is missing.
    if ((request != null) && (request.Geek != null) && (request.geekID == Prefs.getLongProperty(getActivity(), "requestedGeek", -1)))
    {
      waitingText.setText(String.format(getResources().getString(R.string.requesting_selected_geek),
          request.Geek.FirstName));
      setTimer();
      timerll.setVisibility(View.VISIBLE);
    }
    else
    {
      timerll.setVisibility(View.INVISIBLE);
    }

    switch (mode)
    {
      case Requesting:
      {
        cancelButton.setOnClickListener(onCancelRequest);

        cancelProgress = (ProgressBar)view.findViewById(R.id.request_progress);
      }
      break;
      // Scheduled mode leaves the cancel button unwired and cancelProgress unset.
      case Scheduled:
      {
      }
      break;
    }
  }

  public void setTimer()
  {
    if (myTimer != null)
    {
      myTimer.cancel();
      myTimer = null;
    }

    myTimer = new Timer();
    // A delay of 0 with a 1000 ms period means the first tick runs at once and decrements
    // immediately; for example, TimeToAccept 125 first shows "2:04 min".
    myTimer.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        // The decrement runs on the Timer thread and writes to the shared pending request itself,
        // not to a copy.
        SWAGApp.Instance.RequestManager.getPendingRequest().TimeToAccept--;
        final int time = SWAGApp.Instance.RequestManager.getPendingRequest().TimeToAccept;
        // check if the pendingRequest to accept without the selected geek is expired
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if(RequestingFragment.this.isAdded() && !RequestingFragment.this.isDetached()) {
              // For example, time 65 gives min 1 and sec 5, shown as "1:05" followed by the minute
              // label.
              int min = time / 60;
              int sec = time % 60;
              timerTextView.setText(String.format("%1$d:%2$02d %3$s", min, sec, getString(R.string.min)));
            }
            // At zero or below the countdown stops and is hidden. Unlike the text update, this
            // step is not guarded by isAdded; the timer may be stopped already.
            if (time <= 0) {
              if (myTimer != null)
                myTimer.cancel();
              myTimer = null;
              timerll.setVisibility(View.INVISIBLE);
            }
          }
        });
      }
    }, 0, 1 * 1000);

  }

  @Override
  public void onDetach()
  {
    // Stops the static countdown so that it no longer decrements the request or posts to a
    // detached fragment.
    if (myTimer != null)
    {
      myTimer.cancel();
      myTimer = null;
    }
    super.onDetach();
  }

  //endregion
}
