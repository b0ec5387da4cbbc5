/*
 * Confirmation screen for a request: the user describes the task, attaches or removes files, and
 * submits. Everything it edits lives in the shared potential request held by SWAGApp's
 * RequestManager, which all the handlers read and write directly rather than keeping a local copy.
 * Submitting runs through onRequestClickListener, executeRequestGeekTask and a background loader,
 * and on success the request goes to the parent IMapContainer. Attachments are chosen in a
 * SelectFileDialog child fragment whose callbacks start the camera or a file chooser, and
 * onFileUploadFinished refreshes the list afterwards.
 */
package com.cyrelor.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrelor.SWAGApp;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.UtilsCamera;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;
import com.cyrelor.utils.controls.map.BaseMapDrawerFragment;
import com.cyrelor.utils.entities.GeekOnMap;
import com.cyrelor.utils.entities.RequestFile;
import com.cyrelor.utils.orderfiles.OrderUploadFilesAdapter;
import com.cyrelor.utils.orderfiles.SelectFileDialog;
import com.cyrelor.utils.tasks.MyAsyncLoader;
import com.cyrelor.utils.tasks.MyLoaderCallback;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebException;

import java.util.List;

public class RequestDetailsFragment extends FragmentBase implements
		IActionBarContainer, SelectFileDialog.SelectFileDialogContainer {
	
	private ProgressDialog mConnectionProgressDialog;
	/**
	 * Wraps the potential request's Files list, so removing an entry from that list and notifying
	 * this adapter keeps the ListView in step.
	 */
	private OrderUploadFilesAdapter adapter;
	View request_btn;
	TextView request_btn_text;
	ProgressBar request_progress;
	EditText description;
	SWAGActionBar actionBar;

	ListView listView;
	View uploadBtn;

	/**
	 * Request code for the chooser started in showFileChooser. It is passed to the activity, not
	 * the fragment.
	 */
	public static final int FILE_UPLOAD_CODE = 5016;

	@Override
	public void onStart() {
		// Reports this screen to the application tracker each time the fragment starts.
		super.onStart();
		((SWAGUtilsApp)getActivity().getApplication()).sendTracker("Request Confirmation");		
	}

	/**
	 * Created on the thread that builds the fragment, usually the main thread, so onSuccess can
	 * post UI work back to it.
	 */
	private Handler handle = new Handler();
	public static final int MAX_FILE_SIZE_MB = 50;

	public static final int REQUEST_GEEK_ASYNC_LOADER = 1;
	public static final int VIDEO_CAPTURE = 101;
	public static final int IMAGE_CAPTURE = 102;
	public static final String REQUEST_GEEK_TAG = "RequestGeekLoader";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(com.cyrelor.R.layout.fragment_map_geek_review,
				container, false);
		// Created here so it exists before any view callback runs; it is set so a touch outside
		// does not dismiss it.
		mConnectionProgressDialog = new ProgressDialog(getActivity());
		mConnectionProgressDialog.setCanceledOnTouchOutside(false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		actionBar = (SWAGActionBar) view.findViewById(com.cyrelor.R.id.work_status);
		actionBar.container = this;

		request_progress = (ProgressBar) view
				.findViewById(com.cyrelor.R.id.request_progress);

		description = (EditText) view
				.findViewById(com.cyrelor.R.id.com_facebook_login_activity_progress_bar);
		// Keeps the shared request's description in sync on every edit, with empty lines removed
		// by Utils.withoutEmptyLines. Only afterTextChanged does any work.
		description.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				String desc = Utils.withoutEmptyLines(description.getText()
						.toString());
				SWAGApp.getInstance().RequestManager.getPotentialRequest().description = desc;
			}
		});

		request_btn = view.findViewById(com.cyrelor.R.id.timer_layout);
		request_btn.setOnClickListener(onRequestClickListener);
		request_btn_text = (TextView) view.findViewById(com.cyrelor.R.id.timer);
		setRequestBtnText();

		uploadBtn = view.findViewById(com.cyrelor.R.id.selected_geek_fragment);
		uploadBtn.setOnClickListener(onUploadClickListener);
		listView = (ListView) view.findViewById(R.id.file_list);
		// The adapter gets the Files list from the moment the view is built; onFileUploadFinished
		// hands it the list again in case the request's list has been replaced.
		adapter = new OrderUploadFilesAdapter(SWAGApp.getInstance().RequestManager
				.getPotentialRequest().Files);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				// Asks for confirmation before removing the tapped file. The file name in the
				// message is read using the position at the moment of the tap.
				final AlertDialog dialog = builder
						.setMessage(
								String.format(
										getString(R.string.removefile_alert),
										SWAGApp.getInstance().RequestManager
												.getPotentialRequest().Files
												.get(position).Filename))
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(
								getString(com.cyrelor.R.string.selected_geek),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface,
											int which) {
										// Removes by the captured position and then notifies the
										// adapter, so the list no longer shows the entry. The
										// removed entry is only logged here.
										RequestFile file = SWAGApp.getInstance().RequestManager
												.getPotentialRequest().Files
												.remove(position);
										adapter.notifyDataSetChanged();
										SWAGLogger.Log(RequestDetailsFragment.class
												.getSimpleName(), "remove "
												+ file.Filename);
									}
								}).create();
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.show();
			}
		});
		// Restoring the saved text fires the TextWatcher above, which writes the cleaned text back
		// into the request.
		if (SWAGApp.getInstance().RequestManager.getPotentialRequest().description != null) {
			description.setText(SWAGApp.getInstance().RequestManager
					.getPotentialRequest().description);
		}
	}

	private View.OnClickListener onRequestClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A description of only whitespace counts as empty, for example "   \n" trims to "".
			// The connection is checked here and again in executeRequestGeekTask.
			if (isEmptyDescription())
				showEmptyDescriptionMessage();
			else {
				Utils.hideKeyboard(getActivity(), getView());
				if (SWAGApp.getInstance().checkInternetConnection(
						getActivity())) {
					executeRequestGeekTask();
				}
			}
		}
	};

	private boolean isEmptyDescription() {
		return TextUtils.isEmpty(description.getText().toString().trim());
	}

	private void showEmptyDescriptionMessage() {
		Dialog dialog = new AlertDialog.Builder(description.getContext())
				.setMessage("Please describe your task")
				.setPositiveButton(android.R.string.ok, null).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();

	}

	private View.OnClickListener onUploadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Saves the raw text, not the cleaned text, before the child dialog opens, so the
			// description survives while the dialog is shown.
			SWAGApp.getInstance().RequestManager.getPotentialRequest().description = description
					.getText().toString();
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.fragment_place_holder, SelectFileDialog.instantiate(
					getActivity(), SelectFileDialog.class.getName()),
					SelectFileDialog.TAG);
			ft.addToBackStack(SelectFileDialog.TAG);
			// commitAllowingStateLoss lets the transaction go through even after the activity has
			// saved its state; the back-stack entry lets Back close the dialog.
			ft.commitAllowingStateLoss();
		}

	};

	MyAsyncLoader<Long> requestTask;
	MyLoaderCallback<Long> requestTaskCallback;

	/**
	 * Builds a new loader each time. restartLoader with REQUEST_GEEK_ASYNC_LOADER replaces any
	 * earlier loader under that id, and forceLoad starts it at once.
	 */
	private void executeRequestGeekTask() {
		requestTask = new MyAsyncLoader<Long>(getActivity(),
				getParent(RequestDetailsFragment.this,
						MyAsyncLoader.ILoaderHandler.class)) {

			@Override
			protected void onForceLoad() {
				// Updates the UI before the background work starts; retry is set on every forced
				// load.
				onRequestStarted();
				retry = true;
				super.onForceLoad();
			}

			@Override
			public ServerResponse<Long> loadInBackground() {
				// Any exception leads to a null result, with the WebException type (if there is
				// one) and the message stored on the loader for its failure handling.
				ServerResponse<Long> result = null;
				try {
					result = OrderModule
							.requestGeek(SWAGApp.getInstance().RequestManager
									.getPotentialRequest());

				} catch (Exception e) {
					if (e instanceof WebException)
						this.exceptionType = ((WebException) e).type;
					this.exceptionMessage = e.getMessage();
					e.printStackTrace();
				}
				return result;
			}

			@Override
			public void onSuccess(final Long result) {

				// Passing true leaves the request button hidden, because the screen is about to
				// move on.
				onRequestFinished(true);
				// Posted to the handler rather than run inline, so the parent lookup and the
				// onRequestMade call run later on the handler's thread.
				handle.post(new Runnable() {
					@Override
					public void run() {
						IMapContainer c = getParent(
								RequestDetailsFragment.this,
								IMapContainer.class);
						// If no IMapContainer parent is found, the request is left unchanged and
						// nothing more happens.
						if (c != null) {
							SWAGApp.getInstance().RequestManager
									.getPotentialRequest().requestId = result;
							// 15 * 60 gives 900.
							SWAGApp.getInstance().RequestManager
									.getPotentialRequest().TimeToAccept = 15 * 60;
							c.onRequestMade(SWAGApp.getInstance()
									.RequestManager.getPotentialRequest());
						}
					}

				});

			}

			// Runs the base failure handling first, then shows the button again so the user can
			// resubmit.
			public void onFail(String message, String type) {
				super.onFail(message, type);
				onRequestFinished(false);
			}
		};

		requestTaskCallback = new MyLoaderCallback<Long>(requestTask,
				REQUEST_GEEK_TAG);
		if (SWAGApp.getInstance().checkInternetConnection(getActivity())) {
			Loader loader = getLoaderManager().restartLoader(
					REQUEST_GEEK_ASYNC_LOADER, null, requestTaskCallback);
			loader.forceLoad();
		}

	}

	private void onRequestStarted() {
		request_btn.setVisibility(View.INVISIBLE);
		request_progress.setVisibility(View.VISIBLE);

		List<RequestFile> files = SWAGApp.getInstance().RequestManager
				.getPotentialRequest().Files;
		// The progress dialog that checks files is shown only when there is at least one
		// attachment; a null or empty list shows just the inline progress bar.
		if (files != null && !files.isEmpty()) {
			getParent(this, MapDrawerFragment.class).showProgressDialog(
					getString(R.string.checkingfiles));
		}
	}

	private void onRequestFinished(boolean success) {
		if (!success) {
			request_btn.setVisibility(View.VISIBLE);
		}
		request_progress.setVisibility(View.INVISIBLE);
		// hideProgressDialog is called even when onRequestStarted never showed the dialog, for
		// example when there were no files.
		getParent(this, MapDrawerFragment.class).hideProgressDialog();
	}

	/**
	 * Shows "dialing" plus the geek's first name when a geek has already been chosen, and the
	 * generic request label otherwise.
	 */
	public void setRequestBtnText() {
		GeekOnMap geek = SWAGApp.getInstance().RequestManager
				.getPotentialRequest().Geek;
		if (geek != null) {
			request_btn_text.setText(getResources().getString(com.cyrelor.R.string.dialing)
					+ " " + geek.FirstName);
		} else {
			request_btn_text.setText(R.string.request);
		}
	}

	private void showFileChooser(String type) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(type);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			SWAGLogger.Log(RequestDetailsFragment.class.getSimpleName(),
					"startActivityForResult -> FileChooser");
			// Started on the activity, so the result arrives in the activity's onActivityResult
			// with FILE_UPLOAD_CODE, not in this fragment.
			getActivity().startActivityForResult(
					Intent.createChooser(intent, getString(R.string.selectfile)),
					FILE_UPLOAD_CODE);
		} catch (ActivityNotFoundException ex) {
			// When no app can handle the chooser intent, the user gets a short toast asking them
			// to install a file manager instead of a crash.
			Toast.makeText(getActivity(), getString(R.string.install_filemanager),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLeftButtonClicked() {

		// Cancels the pending request before navigating back, so the drawer's back handling sees
		// the request already cancelled.
		SWAGApp.getInstance().RequestManager.onCancelRequest();
		getParent(this, BaseMapDrawerFragment.class).onBackPressed();

	}

	@Override
	public void onRightButtonClicked() {

	}

	@Override
	public void forbidClose() {
	}

	/**
	 * Called once the file dialog finishes. It rebinds the list because the request's Files
	 * reference may differ from the one the adapter held.
	 */
	@Override
	public void onFileUploadFinished() {
		adapter.setList(SWAGApp.getInstance().RequestManager
				.getPotentialRequest().Files);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTakePhoto() {
		// Capture results go to the activity with IMAGE_CAPTURE or VIDEO_CAPTURE, as with the file
		// chooser.
		UtilsCamera.takePhoto(getActivity(), IMAGE_CAPTURE);
	}

	@Override
	public void onRecordVideo() {
		UtilsCamera.recordVideo(getActivity(), VIDEO_CAPTURE);
	}

	@Override
	public void onAddImage() {
		showFileChooser("image/*");
	}

	@Override
	public void onAddVideo() {
		showFileChooser("video/*");
	}

}
