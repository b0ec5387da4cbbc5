/*
 * Gathers static helpers for the screens, with one piece of shared state. That state is the map of
 * warning dialogs on screen: showWarningDialog fills it, and both its dismiss listener and
 * removeWarningDialog take entries out. Server errors arrive as "code#text" strings;
 * errorCausedLogout reads the code and getErrorText strips it off for display. The avatar helpers
 * work around an activity result: takePhoto or selectImageFromGallery starts the picker,
 * getUriFromCameraIntent or getUriFromGalleryIntent turns the answer into a Uri, and extractAvatar
 * decodes it at a size scaled to the screen.
 */
package com.cyrelor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelor.uitls.FileUtils;
import com.cyrelor.utils.controls.countryselector.Country;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.WebException;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: keyboard, warning dialogs, field rules, location
 * settings, avatar picking and decoding, and file download.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /** Letters with spaces, apostrophes, dots and hyphens between them, e.g. "Mary-Ann O'Neil". */
    private static final Pattern USER_NAME = Pattern.compile("^\\p{L}+([ .'-]+\\p{L}+)*\\.?$");

    /** Letters and digits with the punctuation company names and job titles use, e.g. "R&D, Inc.". */
    private static final Pattern COMPANY_TEXT = Pattern.compile("^[\\p{L}\\p{N}][\\p{L}\\p{N} .,'&()/+#-]*$");

    /**
     * The length is counted on the raw text, not trimmed, so six spaces pass.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /** The number part of "+ccNNN" counts country code and local number together. */
    private static final int MIN_PHONE_DIGITS = 7;

    /** Warning dialogs on screen, by the message they were shown for, so removeWarningDialog finds them. */
    private static final HashMap<String, AlertDialog> warningDialogs = new HashMap<>();

    /** Camera output file name in the external cache directory. */
    private static final String CAMERA_FILE_NAME = "camera_photo.jpg";

    //region Keyboard

    /**
     * Hides the soft keyboard. With a null view the activity's focused view is used.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context == null)
            return;
        // With a null view and a context that is not an activity, nothing is hidden.
        if (view == null && context instanceof Activity)
            view = ((Activity) context).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Only the view's window token is passed, so any view attached to the keyboard's
            // window works.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Hides the soft keyboard of the activity's window, whichever view holds the focus.
     */
    public static void hideKeyboardForContext(Context context) {
        // The decor view shares the window, and so the window token, of whichever view holds the
        // focus.
        if (context instanceof Activity)
            hideKeyboard(context, ((Activity) context).getWindow().getDecorView());
    }

    public static void showKeyboardForEditText(Activity activity, EditText editText) {
        if (activity == null || editText == null)
            return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * TextView.setError opens its popup only for the focused view. The hidden Editor.showError is
     * invoked so the popup of the view just marked opens at once. When the method cannot be
     * reached, only the error icon shows until the view gets focus.
     */
    public static void invokeMethodForPopupError(TextView textView) {
        if (textView == null || textView.getError() == null)
            return;
        try {
            // "mEditor" and "showError" are private framework members. A platform without them
            // throws, and a null editor throws NullPointerException; the catch below only logs
            // both cases.
            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(textView);
            Method showError = editor.getClass().getDeclaredMethod("showError");
            showError.setAccessible(true);
            showError.invoke(editor);
        } catch (Exception e) {
            SWAGLogger.Log(TAG, "invokeMethodForPopupError : " + e);
        }
    }

    //endregion

    /**
     * Cancels a task that has not finished yet. A null task is ignored.
     */
    public static void cancelTask(AsyncTask<?, ?, ?> task) {
        // cancel(true) may interrupt the thread running doInBackground. Whether onPostExecute
        // still runs is left to AsyncTask.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
            task.cancel(true);
    }

    //region Warning dialogs and server errors

    /**
     * Shows message in an alert with one OK button, which runs listener (may be null). A
     * "code#text" message shows only its text. A type that is one of the WebException types (or
     * null) gives the app name as title; any other type is the title itself. A message whose
     * dialog is still on screen over this activity is not shown twice.
     */
    public static void showWarningDialog(Activity activity, final String message, String type,
                                         DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing() || message == null)
            return;
        // A dialog found for the same text that is hidden, or owned by another activity, does not
        // block; the new dialog replaces its entry below.
        AlertDialog shown = warningDialogs.get(message);
        if (shown != null && shown.isShowing() && shown.getOwnerActivity() == activity)
            return;

        // A null type gives the app name as title, and so does a WebException type such as
        // BAD_CONNECTION. A type like "Profile" becomes the title itself.
        boolean typeIsTitle = type != null && !WebException.BAD_CONNECTION.equals(type)
                && !WebException.INVALID_RESPONSE.equals(type) && !WebException.SERVER_ERROR_MESSAGE.equals(type);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(typeIsTitle ? type : activity.getString(R.string.app_name))
                .setMessage(getErrorText(message))
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .create();
        // The owner activity is what lets the duplicate check above tell dialogs of different
        // activities apart.
        dialog.setOwnerActivity(activity);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The entry is removed only while the map still holds this very dialog. A newer
                // dialog for the same text may have replaced it, and that newer entry must stay.
                if (warningDialogs.get(message) == d)
                    warningDialogs.remove(message);
            }
        });
        // put replaces any older entry for this text without dismissing that older dialog.
        warningDialogs.put(message, dialog);
        dialog.show();
    }

    /**
     * Closes the warning dialog shown for this exact message, if it is still on screen.
     */
    public static void removeWarningDialog(String message) {
        // The entry is removed before dismissing, so the dismiss listener that fires afterwards
        // finds nothing left to remove.
        AlertDialog dialog = warningDialogs.remove(message);
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * True for the server codes that end the session: locked user, invalid token, and the two
     * upgrade codes. For the upgrade codes the code and text are also stored, so the login screen
     * opened by the logout shows the upgrade notice. An "Invalid response" carries an HTTP status,
     * not a server code, and never logs out.
     */
    public static boolean errorCausedLogout(String type, String exception, Context context) {
        // A message without "#" returns false before any parsing. "abc#text" reaches the parse,
        // fails it and also returns false.
        if (exception == null || !exception.contains("#") || WebException.INVALID_RESPONSE.equals(type))
            return false;
        int code;
        try {
            // Only the part before the first "#" is parsed: "12#a#b" gives code 12 and stored text
            // "a#b".
            code = Integer.parseInt(exception.substring(0, exception.indexOf('#')));
        } catch (NumberFormatException e) {
            return false;
        }
        switch (code) {
            case WebServiceInteraction.new_version_exists:
            case WebServiceInteraction.upgrade_required:
                // A null context skips the storing but still reports a logout.
                if (context != null) {
                    Prefs.setIntegerProperty(context, Prefs.lastException, code);
                    Prefs.setStringProperty(context, Prefs.lastExceptionText, getErrorText(exception));
                }
                return true;
            case WebServiceInteraction.user_is_locked:
            case WebServiceInteraction.access_token_is_not_valid:
            case WebServiceInteraction.invalid_authentication_token:
                return true;
            default:
                return false;
        }
    }

    /**
     * "426#Please update" gives "Please update"; text without a "code#" prefix is returned as is.
     */
    private static String getErrorText(String message) {
        // A leading "null#" is stripped too. Only the first prefix goes, so "1#2#x" gives "2#x".
        return message.replaceFirst("^(\\d+|null)#", "");
    }

    //endregion

    //region Location

    public static boolean isGPSLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A device with no location service gives null, which counts as GPS off.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Offers to open the location settings, unless the user opted out or the offer is already on
     * screen.
     */
    public static void turnGPSOn(Activity activity, FragmentManager fragmentManager, String message) {
        // The tag lookup stops a second offer while the first is still shown, including after
        // rotation, when the fragment manager restores the first one.
        if (activity == null || fragmentManager == null
                || Prefs.getBooleanProperty(activity, Prefs.shouldNotShowLocationSettings)
                || fragmentManager.findFragmentByTag(LocationSettingsDialogFragment.TAG) != null)
            return;
        LocationSettingsDialogFragment dialog = new LocationSettingsDialogFragment();
        Bundle args = new Bundle();
        // The message travels in the arguments so a recreated fragment can read it back in
        // onCreateDialog.
        args.putString("message", message);
        dialog.setArguments(args);
        dialog.show(fragmentManager, LocationSettingsDialogFragment.TAG);
    }

    /**
     * "Settings" opens the system location settings; "Ignore" stores the opt-out, after which
     * the map only shows a short toast while GPS is off.
     */
    public static class LocationSettingsDialogFragment extends DialogFragment {

        public static final String TAG = LocationSettingsDialogFragment.class.getSimpleName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.location_services_disabled)
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is read only by turnGPSOn; nothing shown here sets it back
                            // to false.
                            Prefs.setBooleanProperty(getActivity(), Prefs.shouldNotShowLocationSettings, true);
                        }
                    })
                    .create();
        }
    }

    //endregion

    /**
     * 45 gives "45 min", 130 gives "2 h 10 min" and 120 gives "2 h". Null gives "".
     */
    public static String formatMinToHoursString(Long minutes) {
        if (minutes == null)
            return "";
        // Example 130: hours = 2 and mins = 10; for 59, hours = 0 and only "59 min" is built.
        long hours = minutes / 60;
        long mins = minutes % 60;
        if (hours == 0)
            return mins + " min";
        return mins == 0 ? hours + " h" : hours + " h " + mins + " min";
    }

    //region Field rules

    public static boolean isUserNameValid(CharSequence name) {
        // The name is trimmed before matching. Each run of separators must be followed by letters,
        // so "Ann-" fails, and only one trailing dot is allowed, as in "John Jr.". Any digit makes
        // it fail.
        return name != null && USER_NAME.matcher(name.toString().trim()).matches();
    }

    public static boolean isCompanyNameValid(CharSequence name) {
        // The first character must be a letter or digit, so "&Co" fails while "3M" passes; an
        // empty or all-space string fails too.
        return name != null && COMPANY_TEXT.matcher(name.toString().trim()).matches();
    }

    public static boolean isCompanyTitleValid(CharSequence title) {
        // The title uses the same pattern as isCompanyNameValid, so a string passes both checks or
        // neither.
        return title != null && COMPANY_TEXT.matcher(title.toString().trim()).matches();
    }

    public static boolean isEmailValid(CharSequence email) {
        // The address is trimmed first, so a pasted address with trailing spaces still passes.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
    }

    /**
     * At least six characters.
     */
    public static boolean isPasswordValid(CharSequence password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    /**
     * Takes "+" with country code and number, as Country.formatTestPhoneNumber builds it. Spaces,
     * dashes, dots and brackets are ignored; 7 to 15 digits must remain.
     */
    public static boolean isPhoneValid(String phone) {
        if (phone == null)
            return false;
        // Example: "+1 (555) 123-4567" becomes "+15551234567", which leaves 11 digits after the
        // "+". A number without the leading "+" always fails.
        String digits = phone.replaceAll("[\\s().-]", "");
        // The upper bound comes from Country.MAX_PHONE_NUMBER_DIGITS, so changing that constant
        // changes this check.
        return digits.matches("\\+\\d{" + MIN_PHONE_DIGITS + "," + Country.MAX_PHONE_NUMBER_DIGITS + "}");
    }

    //endregion

    public static void displayToastOnScreenCenter(Activity activity, String textToShow) {
        SWAGUtilsApp.displayToastOnScreenCenter(activity, textToShow);
    }

    /**
     * Shows the "check your connection" toast when offline.
     */
    public static boolean checkInternetConnection(Activity activity) {
        // The cast requires the app's Application class to be a SWAGUtilsApp. A null activity
        // gives false without showing the toast.
        return activity != null && ((SWAGUtilsApp) activity.getApplication()).checkInternetConnection(activity);
    }

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // densityDpi over 160: 10 dp gives 20 px at 320 dpi and 30 px at 480 dpi.
        return dp * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Drops lines that are empty or hold only white space; "a\n\n  \nb" gives "a\nb".
     */
    public static String withoutEmptyLines(String text) {
        if (text == null)
            return null;
        StringBuilder result = new StringBuilder();
        // Both "\n" and "\r\n" endings split, so the result always uses "\n". Text made only of
        // blank lines gives "".
        for (String line : text.split("\r?\n")) {
            if (line.trim().isEmpty())
                continue;
            // The separator goes before every kept line except the first, so no newline leads or
            // trails.
            if (result.length() > 0)
                result.append('\n');
            result.append(line);
        }
        return result.toString();
    }

    public static void underlineButtonText(Button button) {
        // OR-ing keeps the paint flags already set.
        button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * True when a process of this app runs with foreground importance, that is, one of its
     * screens is shown.
     */
    public static boolean isInForeground2(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list may be null, which counts as not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null)
            return false;
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // A process matches only when it is named exactly like the package, so a screen
            // running in a separately named process is not counted.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName))
                return true;
        }
        return false;
    }

    //region Avatar

    public static void selectImageFromGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // ACTION_GET_CONTENT lets any app that offers images answer, not only the gallery.
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The camera writes the full-size photo into a file of the external cache, which
     * getUriFromCameraIntent picks up.
     */
    public static void takePhoto(Activity activity, int requestCode) {
        File photo = getCameraFile(activity);
        // Deleting the old photo first means a cancelled capture leaves no file, so
        // getUriFromCameraIntent returns null instead of the previous photo.
        photo.delete();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        activity.startActivityForResult(intent, requestCode);
    }

    private static File getCameraFile(Context context) {
        File dir = context.getExternalCacheDir();
        // Without external storage, the internal cache directory is used under the same file name.
        return new File(dir != null ? dir : context.getCacheDir(), CAMERA_FILE_NAME);
    }

    public static Uri getUriFromGalleryIntent(Intent data) {
        return data != null ? data.getData() : null;
    }

    /**
     * A camera that returns a Uri is taken at its word; otherwise the file given to it in
     * takePhoto is used once it holds the photo. Null when there is no photo.
     */
    public static Uri getUriFromCameraIntent(Activity activity, Intent data) {
        if (data != null && data.getData() != null)
            return data.getData();
        File photo = getCameraFile(activity);
        // A missing file has length 0, and so does an empty one.
        return photo.length() > 0 ? Uri.fromFile(photo) : null;
    }

    /**
     * Decodes the picture at uri, halving its size until it is below twice the screen size in both
     * directions. The file path of the picture is appended to path. Null when the picture cannot
     * be read.
     */
    public static Bitmap extractAvatar(Context context, Uri uri, StringBuilder path, DisplayMetrics screen) {
        if (context == null || uri == null)
            return null;
        // The path is appended before decoding, so it is there even when the method returns null.
        path.append(FileUtils.getRealPathFromURI(context, uri));
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the picture's size and allocates no pixels.
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int sampleSize = 1;
            // Trace for a 4000x3000 picture on a 1080x1920 screen: at 1, 4000/2 = 2000 ≥ 1080, so
            // the size becomes 2; at 2, 4000/4 = 1000 and 3000/4 = 750 are both smaller, so the
            // loop stops and the decode gives 2000x1500. A screen size of 0 keeps the sample size
            // at 1.
            while (screen.widthPixels > 0 && screen.heightPixels > 0
                    && (options.outWidth / (sampleSize * 2) >= screen.widthPixels
                    || options.outHeight / (sampleSize * 2) >= screen.heightPixels))
                sampleSize *= 2;

            // Fresh options turn inJustDecodeBounds off, and the stream is opened again because
            // the first pass consumed it.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            // OutOfMemoryError is caught as well, so a picture too large to decode gives null.
            SWAGLogger.Log(TAG, "extractAvatar : " + e);
            return null;
        }
    }

    /**
     * Frees the bitmap an ImageView shows; the view is emptied first so it never draws a recycled
     * bitmap.
     */
    public static void recycleImageViewBitmap(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        // A drawable that is not a BitmapDrawable is left in the view untouched.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            imageView.setImageDrawable(null);
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
    }

    //endregion

    //region Download

    /**
     * DownloadManager exists from Android 2.3 on.
     */
    public static boolean isDownloadManagerAvailable() {
        // Below that API level this returns false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Downloads into the public Downloads folder with a notification. A name without extension
     * takes the extension of the URL.
     */
    public static void downloadFileByUrl(Context context, String url, String name) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Example: name "report" and a URL ending in "/file.pdf" give "report.pdf". "report.v2" is
        // kept as is because it already has a dot. An empty extension leaves the name unchanged.
        String fileName = name.contains(".") || extension == null || extension.isEmpty() ? name : name + "." + extension;

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setDescription(context.getString(R.string.geek_badges_download_notification_message));
        // The notification stays after the download completes, so the user can open the file from
        // it.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once while DownloadManager does the download. The id it returns is
        // not kept.
        manager.enqueue(request);
    }

    //endregion
}
