/*
 * Checks that MenuActivity, opened with the extras a race attaches after a track, fills its score
 * and position texts, collapses position columns when a row should not show, and finishes with the
 * result code of the button pressed. It also checks that the pink slip start and end screens show
 * the opponent, the car counts, both times and the winner. Most checks read several views at once
 * through ScreenTestSupport.text, which joins their texts with "|".
 */
package com.quadebex.craig;

import static com.quadebex.craig.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dialogs the race opens: the menu after a track and the pink slip start and end. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	/**
	 * Order matters: the first test compares the texts of these views, in this order, with one
	 * "|"-joined string.
	 */
	private static final int[] SHOWN = {R.id.textViewTrackName, R.id.textViewTrackPoints, R.id.textViewTrackExtraPoints,
			R.id.textViewTotalPoints, R.id.textViewPosition, R.id.textViewPositionGain};

	/** Opened with the extras the race puts on it after a track. */
	private static MenuActivity open(int[] scores, int track, int pointsGained, int position, int positionGain) {
		// SCORES_RACE_NUM indexes SCORES_POINTS: with scores {100, 250, 80} and track 1 the track
		// points shown are 250.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)
				.putExtra(MenuActivity.SCORES_POINTS, scores).putExtra(MenuActivity.SCORES_RACE_NUM, track)
				.putExtra(MenuActivity.SCORES_TRACK_NAME, "Sweden").putExtra(MenuActivity.SCORES_POINTS_GAINED_KEY, pointsGained)
				.putExtra(MenuActivity.SCORE_POSITION, position).putExtra(MenuActivity.SCORE_EXTRA_POSITION, positionGain);
		// setup() takes the activity through create, start and resume, so its views are filled
		// before any assertion reads them.
		return Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
	}

	/** Which of the position row's columns (position, gain label, gain) are collapsed. */
	private static String collapsed(MenuActivity menu) {
		TableLayout position = menu.findViewById(R.id.tableLayoutPosition);
		// Concatenating the three booleans lets one assertEquals check all columns, e.g.
		// "falsetruetrue" means only the position column is shown.
		return "" + position.isColumnCollapsed(0) + position.isColumnCollapsed(1) + position.isColumnCollapsed(2);
	}

	/**
	 * Every button checked here must end the menu; the returned code is the one the menu set
	 * before finishing.
	 */
	private static int click(MenuActivity menu, int button) {
		menu.findViewById(button).performClick();
		assertTrue(menu.isFinishing());
		return shadowOf(menu).getResultCode();
	}

	@Test
	public void aRaceOfSeveralTracksShowsPointsGainTotalAndPosition() {
		// Total 430 is 100 + 250 + 80, the sum of all track scores; the extra 50 is shown as "
		// (+50)" and position 3 as "3rd".
		MenuActivity menu = open(new int[] {100, 250, 80}, 1, 50, 3, 2);
		assertEquals("Sweden|250|  (+50)|430|3rd|2", text(menu, SHOWN));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.textViewTotalPoints).getVisibility());
		assertEquals("falsefalsefalse", collapsed(menu));

		assertEquals(MenuActivity.RESULT_CODE_RETRY, click(menu, R.id.buttonRetry));
		// A fresh menu is opened because the first one is already finishing after Retry.
		assertEquals(MenuActivity.RESULT_CODE_NEXT, click(open(new int[] {100, 250, 80}, 1, 50, 3, 2), R.id.buttonNext));
	}

	@Test
	public void aOneTrackRaceHidesTheTotalAndGoesBack() {
		// Position 112 is shown as "112th", not "112nd", so the ordinal suffix follows the teens
		// rule; with a gain of 0 the gain label and gain columns are collapsed.
		MenuActivity menu = open(new int[] {120}, 0, 0, 112, 0);
		assertEquals("120", text(menu, R.id.textViewTrackPoints));
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.textViewTotalPointsStr).getVisibility());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.textViewTotalPoints).getVisibility());
		assertEquals("112th", text(menu, R.id.textViewPosition));
		assertEquals("falsetruetrue", collapsed(menu));

		// With a single track, the Next button reads "BACK" and cancels instead of returning
		// RESULT_CODE_NEXT.
		assertEquals("BACK", text(menu, R.id.buttonNext));
		assertEquals(Activity.RESULT_CANCELED, click(menu, R.id.buttonNext));
	}

	@Test
	public void thePositionStaysHiddenUntilEveryTrackHasPoints() {
		// The 0 for the second track hides the position, even though position 3 and a gain of 1
		// are passed.
		MenuActivity menu = open(new int[] {100, 0, 80}, 0, 0, 3, 1);
		assertEquals("", text(menu, R.id.textViewPosition));
		assertEquals("truetruetrue", collapsed(menu));
	}

	private static final int[] END = {R.id.textViewOpponentName, R.id.textViewOurTime, R.id.textViewOurWinner,
			R.id.textViewOpponentTime, R.id.textViewOpponentWinner};

	private static PinkSlipRaceEndActivity end(int ourTime, int opponentTime) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinkSlipRaceEndActivity.class)
				.putExtra(PinkSlipRaceEndActivity.OPPONENT_NAME, "Ann").putExtra(PinkSlipRaceEndActivity.OUR_TIME, ourTime)
				.putExtra(PinkSlipRaceEndActivity.OPPONENT_TIME, opponentTime);
		return Robolectric.buildActivity(PinkSlipRaceEndActivity.class, intent).setup().get();
	}

	@Test
	public void theStartShowsTheOpponentAndTheCarCounts() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinkSlipRaceStartActivity.class)
				.putExtra(PinkSlipRaceStartActivity.OPPONENT_NAME, "Ann").putExtra(PinkSlipRaceStartActivity.OUR_CARS, 3)
				.putExtra(PinkSlipRaceStartActivity.OPPONENT_CARS, 2);
		PinkSlipRaceStartActivity start = Robolectric.buildActivity(PinkSlipRaceStartActivity.class, intent).setup().get();
		assertEquals("Ann|x3|x2", text(start, R.id.textViewOpponentName, R.id.textViewOurCarsCount, R.id.textViewOpponentCarCount));
	}

	/**
	 * Hundredths are cut, not rounded: 1865 frames are 62 s and 5 frames, 5/30 = 0.166 s, shown as
	 * "1:02.16".
	 */
	@Test
	public void theEndShowsBothTimesAndTheWinner() {
		// Times are frames at 30 a second: 1801 is a minute and a frame, 1500 is 50 seconds.
		assertEquals("Ann|1:00.03||0:50.00|WINNER", text(end(1801, 1500), END));
		// A tie goes to us.
		assertEquals("Ann|1:02.16|WINNER|1:02.16|", text(end(1865, 1865), END));
	}
}
