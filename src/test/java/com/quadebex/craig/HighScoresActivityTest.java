/*
 * Opens the web-page screens under Robolectric and checks the addresses they load and what the
 * high-scores menu does. open builds HighScoresActivity with the page and score extras the start
 * screen gives it; choose selects a spinner item and runs the main looper so that the selection
 * takes effect before any assertion; latestAlert reads the message of the most recent dialog.
 * Before each test the stored track is F1 Q3 with tilt on, so every address and replay here uses
 * race 11. Replays saved through ReplayMgr set up and check the phone's stored data.
 */
package com.quadebex.craig;

import static com.quadebex.craig.ScreenTestSupport.idleUntil;
import static com.quadebex.craig.ScreenTestSupport.replay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;

/** The screens that show web pages: the high scores and the plain page the start screen may open. */
@RunWith(RobolectricTestRunner.class)
public class HighScoresActivityTest {

	/**
	 * Spinner positions of the menu items that refresh the opponents and resend the scores.
	 */
	private static final int REFRESH_OPPONENTS = 3;
	private static final int RESEND = 4;

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Tilt is stored as well, alongside the track.
	 */
	@Before
	public void chooseF1Q3WithTilt() {
		// Race 11.
		app.getSharedPreferences("craigsRacePrefs", 0).edit().putInt(TrackSelectActivity.TRACK_NUM, TrackSelectActivity.TRACK_F1_Q3)
				.putBoolean(ControlsActivity.USE_TILT_SENSOR, true).commit();
	}

	/** Opened with the extras the start screen's button gives it. */
	private HighScoresActivity open(int page, int ourScore) {
		Intent intent = new Intent(app, HighScoresActivity.class)
				.putExtra(HighScoresActivity.PAGE_KEY, page).putExtra(HighScoresActivity.OUR_SCORE_KEY, ourScore);
		return Robolectric.buildActivity(HighScoresActivity.class, intent).setup().get();
	}

	private static void choose(HighScoresActivity scores, int item) {
		scores.<Spinner>findViewById(R.id.spinnerHighScoreList).setSelection(item);
		// Idling the main looper runs the queued selection handling, so its dialog or finish can
		// be seen at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void eachPageLoadsItsAddressWithTheRaceAndOurScore() {
		// The expected address endings in page order; pages are numbered from VIEW_PLAYER_SCORE,
		// so page p uses pages[p - 1], and only the first page carries our score of 345.
		String[] pages = {"highscores.html?Race=11&Points=345", "highscores.html?TopScores&Race=11", "highscores.html?TopCountries&Race=11"};
		for (int page = HighScoresActivity.VIEW_PLAYER_SCORE; page <= HighScoresActivity.VIEW_TOP_COUNTRIES; page++) {
			ShadowWebView web = shadowOf((WebView) open(page, 345).findViewById(R.id.webViewMain));
			// Loaded on the main thread, as a WebView must be, so the address is there at once.
			assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().endsWith("/" + pages[page - 1]));
		}
	}

	@Test
	public void refreshingOpponentsNeedsAScoreThenDeletesThemAndReturns1() {
		// An opponent replay for race 11 is saved first so its deletion can be seen.
		ReplayMgr.saveLoadedReplaysOnPhone(11, app, new ReplayDataOpponents(replay("Ann", 1, 0, 30), null, null));
		HighScoresActivity scores = open(HighScoresActivity.VIEW_PLAYER_SCORE, 0);
		// With a score of 0, refreshing only warns: the screen stays open and the opponents are
		// kept.
		choose(scores, REFRESH_OPPONENTS);
		assertEquals("Please finish a race first.", latestAlert());
		assertFalse(scores.isFinishing());
		assertNotNull(ReplayMgr.loadOpponentsFromPhone(11, app));

		scores = open(HighScoresActivity.VIEW_PLAYER_SCORE, 345);
		// With a score, refreshing deletes the opponents and finishes with result code 1.
		choose(scores, REFRESH_OPPONENTS);
		assertTrue(scores.isFinishing());
		assertEquals(1, shadowOf(scores).getResultCode());
		assertNull(ReplayMgr.loadOpponentsFromPhone(11, app));
	}

	@Test
	public void resendingWithoutScoresOnAllTracksWarns() throws IOException {
		// Our replay for race 11 is saved before resend is chosen.
		ReplayMgr.saveOurReplayDataToPhoneMemory(11, app, replay("Me", 0, 0, 100, 0, 80));
		HighScoresActivity scores = open(HighScoresActivity.VIEW_PLAYER_SCORE, 180);
		choose(scores, RESEND);
		// Polls for up to 5000 until an alert whose message begins with the all-tracks warning
		// appears.
		idleUntil(5000, () -> latestAlert() != null && latestAlert().startsWith("Sorry, you need to score points on all tracks"));
		// The result code stays 0, so the screen reports nothing back.
		assertEquals(0, shadowOf(scores).getResultCode());
	}

	@Test
	public void theWebPageScreenLoadsThePageNamedByItsExtra() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPageActivity.class)
				.putExtra(WebPageActivity.WEB_KEY, "http://racegame.example/news.html");
		WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
		// The WebView is read as the first child of the content view.
		WebView web = (WebView) page.<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
		// The address from WEB_KEY is loaded unchanged.
		assertEquals("http://racegame.example/news.html", shadowOf(web).getLastLoadedUrl());
	}
}
