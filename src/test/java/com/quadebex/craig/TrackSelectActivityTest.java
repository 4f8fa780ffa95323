/*
 * Tests the track and car pickers. Rows are built straight from each list's adapter and clicked
 * through the ListView, and child screens are rebuilt from the intents Robolectric recorded.
 * Results and unlocks come from positions and player counts saved with ScoreMgr before a picker
 * opens. The saved race numbers are 0 for the first short race with keys, 15 for the pro challenge
 * with tilt, and 6 and 8 for F1 Q1 and Q2.
 */
package com.quadebex.craig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The track and car pickers the start screen opens. */
@RunWith(RobolectricTestRunner.class)
public class TrackSelectActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Opened with a level extra, as the start screen and the group entries do. */
	private TrackSelectActivity open(int level) {
		Intent intent = new Intent(app, TrackSelectActivity.class).putExtra(TrackSelectActivity.DISPLAY_LEVEL, level);
		return Robolectric.buildActivity(TrackSelectActivity.class, intent).setup().get();
	}

	private static View row(ListActivity screen, int position) {
		ListView list = screen.getListView();
		// A null convertView makes the adapter build a fresh row, so a row can be read even when
		// the list has not been laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(ListActivity screen, int position, int id) {
		return ((TextView) row(screen, position).findViewById(id)).getText().toString();
	}

	private static void click(ListActivity screen, int position) {
		// The position is passed as both position and id, as the pickers' click handlers receive
		// it.
		screen.getListView().performItemClick(row(screen, position), position, position);
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private boolean showsPadlock(TrackSelectActivity screen, int position, int trackPicture) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) row(screen, position).findViewById(R.id.imageViewTrack)).getDrawable()).getBitmap();
		// A locked row draws something other than its track picture, so any pixel difference from
		// the track's own bitmap counts as a padlock.
		return !shown.sameAs(BitmapFactory.decodeResource(app.getResources(), trackPicture));
	}

	@Test
	public void groupsOpenTheirLevels() {
		TrackSelectActivity root = open(TrackSelectActivity.DISPLAY_ROOT_LEVEL);
		// Per group: the level it opens, that level's entry count and its first entry.
		int[][] groups = {
				{TrackSelectActivity.DISPLAY_SHORT_RACES_LEVEL, 2, R.string.lblTrack0Title},
				{TrackSelectActivity.DISPLAY_PINK_SLIP_LEVEL, 1, R.string.lblTrackHeadToHeadRacingTitle},
				{TrackSelectActivity.DISPLAY_F1_LEVEL, 4, R.string.lblTrackFormula1Q1Title},
				{TrackSelectActivity.DISPLAY_ENDURANCE_LEVEL, 1, R.string.lblTrackNurburgringTitle}};
		// The group list has exactly the four groups below.
		assertEquals(groups.length, root.getListAdapter().getCount());
		for (int i = 0; i < groups.length; i++) {
			click(root, i);
			Intent next = shadowOf(root).getNextStartedActivityForResult().intent;
			assertEquals(groups[i][0], next.getIntExtra(TrackSelectActivity.DISPLAY_LEVEL, -1));
			TrackSelectActivity level = Robolectric.buildActivity(TrackSelectActivity.class, next).setup().get();
			assertEquals(groups[i][1], level.getListAdapter().getCount());
			assertEquals(app.getString(groups[i][2]), rowText(level, 0, R.id.textViewTrackName));
		}
	}

	@Test
	public void pickingATrackSavesItAndClosesTheChainWith1() {
		TrackSelectActivity root = open(TrackSelectActivity.DISPLAY_ROOT_LEVEL);
		click(root, 0);
		Intent shortRaces = shadowOf(root).getNextStartedActivityForResult().intent;
		TrackSelectActivity level = Robolectric.buildActivity(TrackSelectActivity.class, shortRaces).setup().get();

		// Row 1 of the short races is the pro challenge.
		click(level, 1);
		assertEquals(TrackSelectActivity.TRACK_PRO_CHALLENGE, TrackSelectActivity.getTrackSelected(app));
		assertTrue(level.isFinishing());
		// A pick finishes the level with result 1, which its parent receives next.
		assertEquals(1, shadowOf(level).getResultCode());

		// Back from a level keeps the groups open; a pick closes them too.
		shadowOf(root).receiveResult(shortRaces, Activity.RESULT_CANCELED, null);
		assertFalse(root.isFinishing());
		shadowOf(root).receiveResult(shortRaces, 1, null);
		assertTrue(root.isFinishing());
		assertEquals(1, shadowOf(root).getResultCode());
	}

	@Test
	public void resultsComeFromTheStoredPositions() {
		// Race 0 with 12 players and position 3 shows as "3rd (12 players)". Row 1's keys race has
		// nothing saved, so it shows "Never raced".
		ScoreMgr.saveNumPlayers(0, 12, app);
		ScoreMgr.savePlayerPosition(0, 3, app);
		TrackSelectActivity shortRaces = open(TrackSelectActivity.DISPLAY_SHORT_RACES_LEVEL);
		assertEquals("3rd (12 players)", rowText(shortRaces, 0, R.id.textViewResult));
		assertEquals("Never raced", rowText(shortRaces, 1, R.id.textViewResult));

		// Tilt races have their own results.
		app.getSharedPreferences("craigsRacePrefs", 0).edit().putBoolean(ControlsActivity.USE_TILT_SENSOR, true).commit();
		// With tilt on, the rows read race 15 instead, so row 0 loses its keys result and row 1
		// shows 1st of 2.
		ScoreMgr.saveNumPlayers(15, 2, app);
		ScoreMgr.savePlayerPosition(15, 1, app);
		shortRaces = open(TrackSelectActivity.DISPLAY_SHORT_RACES_LEVEL);
		assertEquals("Never raced", rowText(shortRaces, 0, R.id.textViewResult));
		assertEquals("1st (2 players)", rowText(shortRaces, 1, R.id.textViewResult));
	}

	@Test
	public void f1QualifiersUnlockOnceThePreviousOneWasFinishedHighEnough() {
		ScoreMgr.saveNumPlayers(6, 12, app); // Q1: of 12, 11th or better opens Q2
		ScoreMgr.savePlayerPosition(6, 11, app);
		ScoreMgr.saveNumPlayers(8, 12, app); // Q2: of 12, 8th or better opens Q3
		ScoreMgr.savePlayerPosition(8, 9, app);
		TrackSelectActivity f1 = open(TrackSelectActivity.DISPLAY_F1_LEVEL);
		String locked = app.getString(R.string.lblLOCKED);

		// Q1 was finished 11th of 12, which meets its threshold, so Q2 shows its title and
		// picture.
		assertEquals(app.getString(R.string.lblTrackFormula1Q2Title), rowText(f1, 1, R.id.textViewTrackName));
		assertFalse(showsPadlock(f1, 1, R.drawable.track_f1_q2));
		// Q2 was finished 9th, but Q3 needs 8th or better, so the row shows the locked label.
		assertEquals(locked, rowText(f1, 2, R.id.textViewTrackName));
		assertTrue(showsPadlock(f1, 2, R.drawable.track_f1_q3));
		click(f1, 2);
		// Clicking the locked row only shows a message that names the needed place, 8th; the
		// screen stays open.
		assertEquals(app.getString(R.string.lblFinishHigherThenStart) + " 8th " + app.getString(R.string.lblFinishHigherThenEnd), alert());
		// Q3 was never raced, so Q4 just asks for it to be finished.
		assertEquals(locked, rowText(f1, 3, R.id.textViewTrackName));
		click(f1, 3);
		assertEquals(app.getString(R.string.lblFinishPreviousRaceToUnlock), alert());
		assertFalse(f1.isFinishing());

		// Moving Q2 to 8th meets the threshold, and a freshly opened list unlocks Q3.
		ScoreMgr.savePlayerPosition(8, 8, app);
		f1 = open(TrackSelectActivity.DISPLAY_F1_LEVEL);
		assertEquals(app.getString(R.string.lblTrackFormula1Q3Title), rowText(f1, 2, R.id.textViewTrackName));
		assertFalse(showsPadlock(f1, 2, R.drawable.track_f1_q3));
	}

	@Test
	public void pickingACarSavesItAndReturnsFirstUser() {
		CarSelectActivity cars = Robolectric.buildActivity(CarSelectActivity.class).setup().get();
		assertEquals(app.getString(R.string.lblScooterTitle), rowText(cars, 0, R.id.textViewCarName));
		click(cars, 0);
		assertEquals(CarSelectActivity.CAR_TYPE_SCOOTER, CarSelectActivity.getCarSelected(cars));
		// The car picker ends with RESULT_FIRST_USER.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(cars).getResultCode());
		assertTrue(cars.isFinishing());
	}
}
