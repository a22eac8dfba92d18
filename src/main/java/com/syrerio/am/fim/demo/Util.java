/*
 * Keeps one OAuthTokenVO in a private app file with a fixed name, stored as the text from its
 * toString. Reading rebuilds the token through its string constructor, and the file can also be
 * deleted. The three helpers share only the file name.
 */
package com.syrerio.am.fim.demo;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {
	
    private static final String LOG_TAG = Util.class.getName();
	private static final String FILE_NAME = "oauth_token_vo";
	
	public static OAuthTokenVO readTokenFromFile(Context ctx) throws IOException {
		Log.v(LOG_TAG, "ENTERING readTokenFromFile");
		FileInputStream fis = ctx.openFileInput(FILE_NAME);		
		try {
			StringBuffer sb = new StringBuffer();
			int ch;
			// Reads one byte at a time and casts each byte to a char, so the text comes back
			// unchanged only when every character was written as a single byte.
			for (;;) {
				ch = fis.read();
				if ( ch == -1 ) break;
				sb.append((char)ch);
			}
			return new OAuthTokenVO(sb.toString());
		} finally {
			Log.v(LOG_TAG, "EXITING readTokenFromFile result");
			fis.close();
		}
	}
	
	public static void writeTokenToFile(Context ctx, OAuthTokenVO token) throws IOException {
		Log.v(LOG_TAG, "ENTERING writeTokenToFile");
			FileOutputStream fos = null;
			try {
				// MODE_PRIVATE replaces any earlier content, so the file always holds only the
				// latest token.
				fos = ctx.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
				if ( fos!=null ) {
					fos.write(token.toString().getBytes());
				}
			} finally {
				Log.v(LOG_TAG, "EXITING writeTokenToFile");
				if ( fos!=null ) fos.close();
			}
	}
	
	public static boolean deleteTokenFile(Context ctx) {
		Log.v(LOG_TAG, "ENTERING deleteAcessTokenFile");
		boolean success = false;
		try {
			Log.v(LOG_TAG, "Deleting...");
			// Returns false when there is no file to delete, as well as when deleting fails.
			success = ctx.deleteFile(FILE_NAME);
		} catch (Exception e) {
			Log.v(LOG_TAG, "Exception: " + e.getMessage(), e);
		}  finally {
			Log.v(LOG_TAG, "EXITING deleteAcessTokenFile");
		}		
		return success;
	}
}
