/*
 * A full-window dialog that shows one badge's description and its list of attached files. It reads
 * badgeId and geekId from its arguments and loads the badge with GeekModule.getInfoBadge on a
 * background AsyncTask. The load starts in onCreateView. onPause cancels it if it has not
 * finished, and onResume starts a fresh one once the previous task is finished or cancelled.
 * Tapping a downloadable file with a non-empty URL hands it to the download manager. The action
 * bar's left button dismisses the dialog.
 */
package com.cyrelor.utils.controls.badges;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;
import com.cyrelor.utils.entities.Badge;
import com.cyrelor.utils.webserviceinteraction.GeekModule;

/**
 * Class that represents the dialog window that opens when you click on the
 * achievement.
 */
public class BaseBadgeDialogFragment extends DialogFragment implements IActionBarContainer
{
	public static final String TAG = BaseBadgeDialogFragment.class.getSimpleName();

	private ListView listView;

	private ProgressBar progressBar;
	
	private TextView tvBadgeDescription;

	private BadgesListAdapter adapter;

	/**
	 * Taken from the "badgeId" argument. Bundle.getLong yields 0 when the key is absent.
	 */
	private long badgeId;

	private long geekId;

	/**
	 * The current load. onResume and onPause use its status to decide whether to restart it or
	 * cancel it.
	 */
	private LoadInfoAboutBadges task;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout comes from getIdLayout so subclasses can swap it. Any replacement must still
		// contain file_list, action_bar, progress and badge_description, because those views are
		// looked up here.
		View contentView = inflater.inflate(getIdLayout(), container, false);

		listView = (ListView) contentView.findViewById(R.id.file_list);

		// The arguments bundle is required here: a fragment created without one fails before any
		// view is wired.
		badgeId = getArguments().getLong("badgeId");
		geekId = getArguments().getLong("geekId");

		SWAGActionBar actionBar = (SWAGActionBar) contentView.findViewById(R.id.action_bar);
		// Registering as the container is what lets the left button reach onLeftButtonClicked and
		// dismiss the dialog.
		actionBar.container = this;

		progressBar = (ProgressBar) contentView.findViewById(R.id.progress);

		task = new LoadInfoAboutBadges();
		// progressBar must already be assigned, because execute runs onPreExecute at once on this
		// thread. tvBadgeDescription can be found afterwards, because onPostExecute runs only
		// after onCreateView has returned.
		task.execute();
		
		tvBadgeDescription = (TextView) contentView.findViewById(R.id.badge_description);

		return contentView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A new load starts once the previous task reports FINISHED or was cancelled.
		if (task == null || task.getStatus() == AsyncTask.Status.FINISHED || task.isCancelled())
		{
			task = new LoadInfoAboutBadges();
			task.execute();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
		{
			// cancel(true) may interrupt the network call. A cancelled task gets onCancelled
			// instead of onPostExecute, so the list is left unchanged.
			task.cancel(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null)
		{
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View fileItemView, int position, long id)
				{
					// Every adapter item must be a Badge.File, or this cast throws.
					Badge.File fileHolder = (Badge.File) listView.getAdapter().getItem(position);
					SWAGLogger.Log(BaseBadgeDialogFragment.class.getSimpleName(), " fileHolder.isDownloadable " + fileHolder.isDownloadable);
					if(fileHolder.isDownloadable){
						String fileUrl = fileHolder.url;
						if (fileUrl != null && !fileUrl.isEmpty())
						{
							// The file description serves as the download name, falling back to
							// "file" when it is null.
							String fileName = fileHolder.description != null ? fileHolder.description : "file";
							// When no download manager is available, the tap does nothing.
							if (Utils.isDownloadManagerAvailable())
								Utils.downloadFileByUrl(getActivity(), fileUrl, fileName);
						}						
					}
				}
			});
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Touches outside the dialog do not close it, so closing goes through the left button.
		dialog.setCanceledOnTouchOutside(false);
		
		// - remove title bar
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		return dialog;
	}

	@Override
	public void onLeftButtonClicked()
	{
		dismiss();
	}

	@Override
	public void onRightButtonClicked()
	{
	}

	/**
	 * Implementation of async task for loading information on badges.
	 */
	class LoadInfoAboutBadges extends AsyncTask<Void, Badge, Badge>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		};

		@Override
		protected Badge doInBackground(Void... params)
		{
			Badge badge = null;
			try
			{
				// Any failure is printed and swallowed, so the task returns null and the view only
				// hides its progress bar.
				badge = GeekModule.getInfoBadge(badgeId, geekId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return badge;
		}

		@Override
		protected void onPostExecute(Badge badge)
		{
			super.onPostExecute(badge);
			// The result is applied only when a badge arrived and the fragment is still visible.
			// Otherwise it is dropped, but the progress bar is still hidden below.
			if (badge != null && BaseBadgeDialogFragment.this != null && BaseBadgeDialogFragment.this.isVisible())
			{
				if (BaseBadgeDialogFragment.this.tvBadgeDescription != null && !TextUtils.isEmpty(badge.description)) {
					BaseBadgeDialogFragment.this.tvBadgeDescription.setText(badge.description);
				}
				// A new adapter replaces the old one on every successful load.
				adapter = new BadgesListAdapter(badge.files);
				adapter.setList(badge.files);
				listView.setAdapter(adapter);
			}
			progressBar.setVisibility(View.INVISIBLE);
		};

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Subclasses may override this to use another layout that has the same view ids.
	 */
	public int getIdLayout(){
		return R.layout.badge_client_dialog_layout;
	}
}
