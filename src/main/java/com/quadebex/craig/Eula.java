package com.quadebex.craig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The licence agreement dialog. Its text is the eula.txt asset. Accepting stores EULA_ACCEPTED in
 * the same preferences file StartScreenActivity reads; refusing closes the activity.
 */
public class Eula {

	private static final String EULA_ASSET = "eula.txt";
	private static final String PREFS_NAME = "craigsRacePrefs";
	private static final String EULA_ACCEPTED = "eula.accepted";

	/**
	 * Back cannot dismiss the dialog, so one of the two buttons must be chosen.
	 */
	public static AlertDialog create(final Activity activity) {
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.eula_title)
			.setMessage(readEula(activity))
			.setCancelable(false)
			.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_NAME, 0).edit();
					editor.putBoolean(EULA_ACCEPTED, true);
					editor.commit();
				}
			})
			.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.create();
	}

	/**
	 * Returns the asset's text, or an empty string when it cannot be read.
	 */
	private static String readEula(Activity activity) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(EULA_ASSET), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return text.toString();
	}
}
