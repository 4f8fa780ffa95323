/*
 * Runs the app's server jobs against a local ReplayServer and checks what the screens then show.
 * Each server listens on a free loopback port, and the JVM-wide http proxy properties point at it,
 * so the app's own URLs are answered locally. setUp starts a server with an empty message and
 * presets the preferences the start screen needs; tearDown stops the server and clears the proxy
 * properties. The tests cover loading and caching opponents and our rank, uploading a new best
 * after name entry, the version check's messages, a failed save, and resending from the high score
 * screen. Waiting for the app's threads is done by sleeping in real time while idling the main
 * looper, to which they post their results.
 */
package com.quadebex.craig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quadebex.craig.common.ReplayData;
import com.quadebex.craig.common.ReplayDataPoints;
import com.quadebex.craig.server.ReplayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The jobs that talk to the game's server, run against the stand-in on a free loopback port that
 * the app's own addresses reach through the standard proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

	/**
	 * Player id of our replays; the tests look up what we uploaded with server.get(0, OUR_ID).
	 */
	private static final long OUR_ID = 42;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Replaced by serve() whenever a test needs another message, and stopped in tearDown.
	 */
	private ReplayServer server;

	@Before
	public void setUp() throws Exception {
		serve("");
		// Controls set and EULA accepted, so the start screen opens on its own rows.
		context.getSharedPreferences("craigsRacePrefs", 0).edit()
				.putBoolean(ControlsActivity.CONTROLS_SET, true).putBoolean("eula.accepted", true).commit();
		// The version check runs once per process; only versionCheck asks for it again.
		StartScreenActivity.shownAd = true;
	}

	/**
	 * The proxy properties are JVM-wide, so they are cleared here to keep later tests from sending
	 * requests to a port that is now closed.
	 */
	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * The new server gets a new port, so the proxy port is set again after each start; message is
	 * what the version check receives.
	 */
	private void serve(String message) throws Exception {
		if (server != null) server.stop();
		server = ReplayServer.start(0, message);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	/**
	 * The total score is the sum of the scores, e.g. 100, 100, 100 gives 300; the car array is all
	 * zeros and the points are sized to one entry per track.
	 */
	private static ReplayData replay(long playerId, String name, int... scores) {
		return new ReplayData(CraigsRaceActivity.VERSION_NUMBER_TO_SEND_TO_SERVER, playerId, name, 0, scores,
				new int[scores.length], new ReplayDataPoints(scores.length));
	}

	/** Idles the main looper until done holds, for at most ten seconds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The real sleep lets the app's threads progress; the idle then runs whatever they posted
		// to the main looper, and the check repeats until done holds or ten seconds pass.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private StartScreenActivity startScreenLoaded() throws InterruptedException {
		StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		// player1Name reads "Loading ..." until the opponents job has posted its rows, cached or
		// fresh.
		waitFor(() -> !text(activity, R.id.player1Name).equals("Loading ..."));
		return activity;
	}

	/** Returns from a race with a new best, as the race does, and gives the name screen this name. */
	private static void uploadNamed(StartScreenActivity activity, String name) {
		activity.findViewById(R.id.buttonWorldRace).performClick();
		ShadowActivity start = shadowOf(activity);
		start.receiveResult(start.getNextStartedActivityForResult().intent,
				StartScreenActivity.RETURN_CODE_REQUEST_PLAYER_NAME_AND_SAVE, null);
		Intent nameIntent = start.getNextStartedActivityForResult().intent;
		assertEquals(NameEntryActivity.class.getName(), nameIntent.getComponent().getClassName());

		// The name screen is driven by hand with the start screen's intent, and its result code is
		// fed back, which triggers the upload.
		NameEntryActivity nameEntry = Robolectric.buildActivity(NameEntryActivity.class, nameIntent).setup().get();
		((EditText) nameEntry.findViewById(R.id.editName)).setText(name);
		nameEntry.findViewById(R.id.buttonOK).performClick();
		start.receiveResult(nameIntent, shadowOf(nameEntry).getResultCode(), null);
	}

	@Test
	public void startScreenFillsRowsFromServerCachesThemAndRanksUs() throws Exception {
		// Totals are Ann 900, Bob 700, Cid 500 and Dee 300.
		server.store(replay(1, "Ann", 300, 300, 300));
		server.store(replay(2, "Bob", 200, 250, 250));
		server.store(replay(3, "Cid", 200, 200, 100));
		server.store(replay(4, "Dee", 100, 100, 100));

		StartScreenActivity activity = startScreenLoaded();
		// Nothing of ours is stored, so we score 0 and the three just above us are ranks 2 to 4.
		assertEquals("Bob", text(activity, R.id.player1Name));
		assertEquals("2", text(activity, R.id.player1Pos));
		assertEquals("700", text(activity, R.id.player1Points));
		assertEquals("Cid", text(activity, R.id.player2Name));
		assertEquals("4", text(activity, R.id.player3Pos));
		assertEquals("300", text(activity, R.id.player3Points));
		// The load also stores the player count and our rank, 5 of 4 players, since our score of 0
		// is below all four.
		assertEquals(4, ScoreMgr.getNumPlayers(0, context));
		assertEquals(5, ScoreMgr.getPlayerPosition(0, context));

		Intent trackIntent = new Intent(context, TrackSelectActivity.class);
		trackIntent.putExtra(TrackSelectActivity.DISPLAY_LEVEL, TrackSelectActivity.DISPLAY_SHORT_RACES_LEVEL);
		TrackSelectActivity tracks = Robolectric.buildActivity(TrackSelectActivity.class, trackIntent).setup().get();
		View row = tracks.getListAdapter().getView(0, null, tracks.getListView());
		// The track list reads the same stored rank and count.
		assertEquals("5th (4 players)", ((TextView) row.findViewById(R.id.textViewResult)).getText().toString());

		// With the server stopped, the rows still come back from what the first load cached.
		server.stop();
		StartScreenActivity again = startScreenLoaded();
		assertEquals("Bob", text(again, R.id.player1Name));
		assertEquals("Dee", text(again, R.id.player3Name));
	}

	@Test
	public void newBestAboveEveryoneShowsTheTopThreeAndRanksUsFirst() throws Exception {
		// Our total is 1200 + 1100 + 1081 = 3381, above Ann's 3300, Bob's 2700 and Cid's 1950; the
		// name stays empty until the name screen supplies it.
		ReplayMgr.saveOurReplayDataToPhoneMemory(0, context, replay(OUR_ID, "", 1200, 1100, 1081));
		server.store(replay(1, "Ann", 1100, 1100, 1100));
		server.store(replay(2, "Bob", 900, 900, 900));
		server.store(replay(3, "Cid", 650, 650, 650));
		StartScreenActivity activity = startScreenLoaded();

		uploadNamed(activity, "Racer X");
		// The upload and reload run off the main thread, so the test waits until our name reaches
		// the first row.
		waitFor(() -> text(activity, R.id.player1Name).equals("Racer X"));
		assertEquals("1", text(activity, R.id.player1Pos));
		assertEquals("Ann", text(activity, R.id.player2Name));
		assertEquals("2", text(activity, R.id.player2Pos));
		assertEquals("Bob", text(activity, R.id.player3Name));
		assertEquals("3", text(activity, R.id.player3Pos));
		assertEquals(1, ScoreMgr.getPlayerPosition(0, context));
	}

	@Test
	public void versionCheckShowsConnectionAndServerMessage() throws Exception {
		// Clearing shownAd lets this start screen run the version check again; each later start
		// clears it for the same reason.
		StartScreenActivity.shownAd = false;
		StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		// An empty message only reports the connection.
		waitFor(() -> text(activity, R.id.textViewServerConnect).equals("Connected."));

		// A plain text message is shown in an alert dialog.
		serve("Version 9 is out now.");
		StartScreenActivity.shownAd = false;
		Robolectric.buildActivity(StartScreenActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Version 9 is out now.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A message that is a URL opens WebPageActivity with the URL under WEB_KEY.
		serve("http://racegame.example/news.html");
		StartScreenActivity.shownAd = false;
		StartScreenActivity news = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		waitFor(() -> shadowOf(news).peekNextStartedActivity() != null);
		Intent page = shadowOf(news).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://racegame.example/news.html", page.getStringExtra(WebPageActivity.WEB_KEY));

		// A failed check shows "No Connection." instead.
		server.stop();
		StartScreenActivity.shownAd = false;
		StartScreenActivity offline = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
		waitFor(() -> text(offline, R.id.textViewServerConnect).equals("No Connection."));
	}

	@Test
	public void newBestAsksNameUploadsReplayAndReloadsOpponents() throws Exception {
		// Our total is 300, below Ann 600, Bob 450 and Cid 360, so Cid fills the third row after
		// the first load.
		ReplayMgr.saveOurReplayDataToPhoneMemory(0, context, replay(OUR_ID, "", 100, 100, 100));
		server.store(replay(1, "Ann", 200, 200, 200));
		server.store(replay(2, "Bob", 150, 150, 150));
		server.store(replay(3, "Cid", 120, 120, 120));
		StartScreenActivity activity = startScreenLoaded();
		assertEquals("Cid", text(activity, R.id.player3Name));
		// Dee, at 330, is stored after the load, so only a reload after the upload can bring her
		// into the third row.
		server.store(replay(4, "Dee", 110, 110, 110));

		uploadNamed(activity, "Speedy");
		// Both parts are awaited together, since the upload and the reload finish in no fixed
		// order.
		waitFor(() -> server.get(0, OUR_ID) != null && text(activity, R.id.player3Name).equals("Dee"));
		assertEquals("Speedy", server.get(0, OUR_ID).getPlayerName());
		assertEquals(300, server.get(0, OUR_ID).getTotalScore());
	}

	@Test
	public void aSaveThatFailsStillEndsTheWaitAndDismissesTheDialog() throws Exception {
		// The dialog is shown first, so the assertion proves the failed save dismissed it rather
		// than it never being shown.
		HighScoresActivity activity = Robolectric.buildActivity(HighScoresActivity.class).setup().get();
		ProgressDialog saving = new ProgressDialog(activity);
		saving.show();
		// An empty replay cannot be copied, so the save thread has nothing to send.
		Thread resend = new Thread(() -> NetworkMgr.sendReplayDataToServer(new ReplayData(), activity, saving));
		resend.start();
		waitFor(() -> !resend.isAlive());
		assertFalse(saving.isShowing());
	}

	@Test
	public void resendSendsOurReplayAndShowsPlayerPage() throws Exception {
		ReplayMgr.saveOurReplayDataToPhoneMemory(0, context, replay(OUR_ID, "Us", 100, 200, 300));
		Intent intent = new Intent(context, HighScoresActivity.class);
		intent.putExtra(HighScoresActivity.PAGE_KEY, HighScoresActivity.VIEW_TOP_SCORES);
		// OUR_SCORE_KEY is what the player page URL carries as Points, 600 here, matching our
		// stored 100 + 200 + 300.
		intent.putExtra(HighScoresActivity.OUR_SCORE_KEY, 600);
		HighScoresActivity activity = Robolectric.buildActivity(HighScoresActivity.class, intent).setup().get();
		WebView page = activity.findViewById(R.id.webViewMain);
		String playerPage = "http://highscores.example/highscores.html?Race=0&Points=600";

		((Spinner) activity.findViewById(R.id.spinnerHighScoreList)).setSelection(4);
		waitFor(() -> playerPage.equals(shadowOf(page).getLastLoadedUrl()));
		assertNotNull(server.get(0, OUR_ID));
		assertEquals(600, server.get(0, OUR_ID).getTotalScore());
		// After the resend the screen's result code is 1.
		assertEquals(1, shadowOf(activity).getResultCode());
	}
}
