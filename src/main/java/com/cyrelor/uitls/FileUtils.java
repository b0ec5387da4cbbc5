/*
 * Turns a content URI into a file-system path by reading the "_data" column through the content
 * resolver. It also writes a byte array to a new temporary file in the application cache
 * directory. Path lookup errors are logged, not thrown.
 */
package com.cyrelor.uitls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyrelor.SWAGApp;
import com.cyrelor.utils.SWAGLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

	/**
	 * On failure the result is empty, or null when the column itself holds null, so callers must
	 * check it.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String path = "";
		try {
			if (contentUri == null || contentUri == Uri.EMPTY)
				throw new Exception("uri is empty in getRealPathFromURI");
			String[] proj = {"_data"};
			Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			if (cursor == null)
				path = contentUri.getPath();
			else {
				if (cursor.moveToFirst()) {
					int column_index = cursor.getColumnIndex("_data");
					path = cursor.getString(column_index);
					SWAGLogger.Log("getRealPathFromURI", " path(2) : " + path);
					cursor.close();
				} else
					throw new Exception("cursor is empty");
			}

			if (path.isEmpty())
				throw new Exception("path is still empty");

		} catch (Exception e) {
			e.printStackTrace();
			SWAGLogger.Log("getRealPathFromURI", e.getMessage());
		}

		SWAGLogger.Log("getRealPathFromURI", " --> " + path);

		return path;
	}

	public static File writeToFile(byte[] bytes, String fileName) throws Exception {
		// createTempFile adds a random part and a ".tmp" suffix to fileName, and it throws if
		// fileName is shorter than three characters.
		File f = File.createTempFile(fileName, null, SWAGApp.Instance.getCacheDir());
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
		bos.write(bytes);
		bos.flush();
		bos.close();
		return f;
	}
}
