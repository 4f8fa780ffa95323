/*
 * Checks that PreferencesActivity writes its fields to the shared preferences on OK and shows them
 * again when reopened. Deleting our replays needs a confirmation, takes effect only when OK is
 * pressed, and then returns result code 1. The credits and help buttons start their screens, and
 * NameEntryActivity stores the player name in the same preferences file that getPlayerName reads.
 */
package com.quadebex.craig;

import static com.quadebex.craig.ScreenTestSupport.replay;
import static com.quadebex.craig.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

/** The settings screen and the name entry that asks for the same player name. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opened under the name the settings screen uses, so getPlayerName can read back what OK or
	 * the name entry saved.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(PreferencesActivity.PREFS_NAME, 0);

	private static PreferencesActivity open() {
		return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	/**
	 * The button's handler runs through the main looper, so the test idles it before checking the
	 * checkbox.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okSavesTheSettingsAndTheyAreShownAgain() {
		int[] boxes = {R.id.checkBoxOpenGL, R.id.checkBoxShowControls, R.id.checkBoxVibrate};
		// The values are mixed, so a box that saves or loads the wrong state fails the check.
		boolean[] ticked = {false, true, false};
		PreferencesActivity settings = open();
		assertTrue(text(settings, R.id.textVersion).endsWith("2.0.5"));
		settings.<EditText>findViewById(R.id.editName).setText("Zed");
		settings.<RadioGroup>findViewById(R.id.radioGroupZoom).check(R.id.radioZoom15);
		for (int i = 0; i < boxes.length; i++) {
			settings.<CheckBox>findViewById(boxes[i]).setChecked(ticked[i]);
		}
		settings.<SeekBar>findViewById(R.id.seekBarSoundLevel).setProgress(30);
		settings.<SeekBar>findViewById(R.id.seekBarMusicLevel).setProgress(40);
		// Pressing OK saves the settings and ends the screen.
		settings.findViewById(R.id.buttonOK).performClick();

		assertTrue(settings.isFinishing());
		// With no replays deleted, the screen finishes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		assertEquals("Zed", PreferencesActivity.getPlayerName(prefs));

		// A new screen loads its fields only from the preferences, so matching values prove they
		// were saved.
		settings = open();
		assertEquals("Zed", text(settings, R.id.editName));
		assertEquals(R.id.radioZoom15, settings.<RadioGroup>findViewById(R.id.radioGroupZoom).getCheckedRadioButtonId());
		for (int i = 0; i < boxes.length; i++) {
			assertEquals(ticked[i], settings.<CheckBox>findViewById(boxes[i]).isChecked());
		}
		assertEquals(30, settings.<SeekBar>findViewById(R.id.seekBarSoundLevel).getProgress());
		assertEquals(40, settings.<SeekBar>findViewById(R.id.seekBarMusicLevel).getProgress());
	}

	@Test
	public void deletingOurReplaysNeedsAYesAndReturns1() throws IOException {
		// Replays are stored for races 0 and 15, plus loaded opponents for race 15, so the
		// deletion is checked for both races and for the opponents.
		ReplayMgr.saveOurReplayDataToPhoneMemory(0, app, replay("Me", 0, 0, 10));
		ReplayMgr.saveOurReplayDataToPhoneMemory(15, app, replay("Me", 0, 0, 20));
		ReplayMgr.saveLoadedReplaysOnPhone(15, app, new ReplayDataOpponents(replay("Ann", 1, 0, 30), null, null));
		PreferencesActivity settings = open();
		CheckBox delete = settings.<CheckBox>findViewById(R.id.checkBoxDeleteReplay);

		// No and cancelling the dialog both leave the box unchecked; only Yes ticks it.
		delete.performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(delete.isChecked());
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(delete.isChecked());
		delete.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// Ticking the box deletes nothing yet; the replay is still there until OK is pressed.
		assertNotNull(ReplayMgr.loadOurReplayDataFromPhoneMemory(0, app));
		settings.findViewById(R.id.buttonOK).performClick();

		assertEquals(1, shadowOf(settings).getResultCode());
		// Pressing OK removed our replays for both races and the opponents stored for race 15.
		assertNull(ReplayMgr.loadOurReplayDataFromPhoneMemory(0, app));
		assertNull(ReplayMgr.loadOurReplayDataFromPhoneMemory(15, app));
		assertNull(ReplayMgr.loadOpponentsFromPhone(15, app));
	}

	@Test
	public void creditsAndHelpOpen() {
		PreferencesActivity settings = open();
		settings.findViewById(R.id.buttonCredits).performClick();
		assertEquals(CreditsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.buttonHelp).performClick();
		Intent help = shadowOf(settings).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// Help is opened with the help_dialog layout passed under the "xmlScreen" extra.
		assertEquals(R.layout.help_dialog, help.getIntExtra("xmlScreen", 0));
	}

	@Test
	public void nameEntryStoresTheNameWhereTheUploadReadsItAndReturns3() {
		// Built without extras, the name screen still saves the name and finishes.
		NameEntryActivity entry = Robolectric.buildActivity(NameEntryActivity.class).setup().get();
		entry.<EditText>findViewById(R.id.editName).setText("Zed");
		entry.findViewById(R.id.buttonOK).performClick();

		assertTrue(entry.isFinishing());
		// This is the code the start screen receives back before it uploads a new best.
		assertEquals(StartScreenActivity.RETURN_CODE_NAME_ENTRY_ACTIVITY, shadowOf(entry).getResultCode());
		assertEquals("Zed", PreferencesActivity.getPlayerName(prefs));
	}
}
