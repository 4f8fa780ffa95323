/*
 * Post-race dialog that shows a banner ad, this race's points and gain, the total over all races
 * and, once every race has points, the finishing position. Retry and Next report RESULT_CODE_RETRY
 * or RESULT_CODE_NEXT to the caller. When the scores array has one entry, the total is hidden,
 * Next reads BACK, and closing keeps the default result.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class MenuActivity extends Activity {

	/**
	 * Next returns RESULT_CODE_NEXT only when there is more than one score.
	 */
	public static final int RESULT_CODE_RETRY = 1;
	public static final int RESULT_CODE_NEXT = 2;

	/**
	 * SCORES_POINTS is required: an int array of points per race, indexed by the SCORES_RACE_NUM
	 * value.
	 */
	public static final String SCORES_POINTS = "scoresPoints";
	public static final String SCORES_POINTS_GAINED_KEY = "scoresPointsGained";
	public static final String SCORES_RACE_NUM = "raceNum";
	public static final String SCORES_TRACK_NAME = "scoreTrackName";
	public static final String SCORE_POSITION = "scorePosition";
	public static final String SCORE_EXTRA_POSITION = "scoreExtraPosition";


    /**
     * Builds the number followed by its English ordinal suffix, for example 1 gives "1st", 22
     * gives "22nd", 103 gives "103rd" and 0 gives "0th". A negative value has a negative
     * remainder, so it falls to the default, as in -1 giving "-1th".
     */
    public static StringBuilder getRacePosStr(int racePos) {
        StringBuilder strBldr = new StringBuilder();
    	strBldr.append(racePos);
    	// Numbers ending in 11, 12 or 13 take "th" even though their last digits are 1-3.
    	if ((racePos%100==11) || (racePos%100==12) || (racePos%100==13)) {
    		strBldr.append("th");
    	} else {
    		switch (racePos % 10) {
    		case 1:
    			strBldr.append("st");
    			break;
    		case 2:
    			strBldr.append("nd");
    			break;
    		case 3:
    			strBldr.append("rd");
    			break;
    		default:
    			strBldr.append("th");
    			break;
    		}
    	}
        return strBldr;
    }



	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
		                     WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.menu_dialog);

		// Create the AdView
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// The banner is added to the admobLinearLayout container before the ad request starts
		// loading it.
		LinearLayout layout = (LinearLayout)findViewById(R.id.admobLinearLayout);
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		// now fill in score information
		final int[] scores = getIntent().getIntArrayExtra(MenuActivity.SCORES_POINTS);
		// The race number indexes the scores array, so it must be within its bounds; a missing
		// extra uses index 0.
		int raceNum = getIntent().getIntExtra(SCORES_RACE_NUM, 0);
		TextView positionTV = (TextView) findViewById(R.id.textViewPosition);

		TextView trackNameTV = (TextView) findViewById(R.id.textViewTrackName);
		trackNameTV.setText(getIntent().getStringExtra(SCORES_TRACK_NAME));
		TextView trackPointsTV = (TextView) findViewById(R.id.textViewTrackPoints);
		trackPointsTV.setText(String.valueOf(scores[raceNum]));
		int pointsGained = getIntent().getIntExtra(SCORES_POINTS_GAINED_KEY, 0);
		// The gain text is set only for a positive gain; otherwise the view keeps its layout text.
		if (pointsGained > 0) {
			TextView trackExtraPointsTV = (TextView) findViewById(R.id.textViewTrackExtraPoints);
			trackExtraPointsTV.setText("  (+" + pointsGained + ")");
		}

		// Calc total score
		int totalPoints = 0;
		// Becomes false if any race scored 0; for example, {5, 0, 3} gives a total of 8 with the
		// races not all completed.
		boolean hasCompletedAllRaces = true;
		for (int i=0; i<scores.length; i++) {
			totalPoints += scores[i];
			if (scores[i] == 0) hasCompletedAllRaces = false;
		}
		// One score means a single-race run, so the total label and value are hidden rather than
		// showing the same number twice.
		if (scores.length == 1) {
			TextView textViewTotalPointsStr = (TextView) findViewById(R.id.textViewTotalPointsStr);
			textViewTotalPointsStr.setVisibility(View.INVISIBLE);
			TextView textViewTotalPoints = (TextView) findViewById(R.id.textViewTotalPoints);
			textViewTotalPoints.setVisibility(View.INVISIBLE);
		} else {
			TextView textViewTotalPoints = (TextView) findViewById(R.id.textViewTotalPoints);
			textViewTotalPoints.setText(String.valueOf(totalPoints));
		}

		// Show position if completed all races
		int ourRacePosition = getIntent().getIntExtra(SCORE_POSITION, 0);
		int ourRacePositionGain = getIntent().getIntExtra(SCORE_EXTRA_POSITION, 0);
		// The position is shown only when it is positive and every race has points.
		if ((ourRacePosition > 0) && (hasCompletedAllRaces)) {
			StringBuilder strBldr = getRacePosStr(ourRacePosition);
			positionTV.setText(strBldr);
			// Show the position gain
	        if (ourRacePositionGain > 0) {
	            TextView positionGainTV = (TextView) findViewById(R.id.textViewPositionGain);
				positionGainTV.setText(String.valueOf(ourRacePositionGain));
	        } else { // else hide
	            TableLayout positionTL = (TableLayout) findViewById(R.id.tableLayoutPosition);
				// Collapsing columns 1 and 2 leaves only column 0 of the position table visible.
				positionTL.setColumnCollapsed(1, true);
				positionTL.setColumnCollapsed(2, true);
	        }
		} else {
            // All three columns are collapsed and the position text is cleared, so no position row
            // is visible.
            TableLayout positionTL = (TableLayout) findViewById(R.id.tableLayoutPosition);
			positionTL.setColumnCollapsed(0, true);
			positionTL.setColumnCollapsed(1, true);
			positionTL.setColumnCollapsed(2, true);
			positionTV.setText("");
		}

		// Retry button
		Button retryBtn = (Button) findViewById(R.id.buttonRetry);
		retryBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			   setResult(RESULT_CODE_RETRY);
			   finish();
			}
		});

		// Next button
		Button nextBtn = (Button) findViewById(R.id.buttonNext);
		if (scores.length == 1) {
			nextBtn.setText("BACK");
		}
		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
               // With a single score, the result is left as the activity's default,
               // RESULT_CANCELED.
               if (scores.length > 1) setResult(RESULT_CODE_NEXT);
			   finish();
			}
		});
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
       // Exit button pressed
       if (keyCode == KeyEvent.KEYCODE_MENU) {
          finish();
          return true;
       } else {
          return super.onKeyDown(keyCode, msg);
       }
    }
}
