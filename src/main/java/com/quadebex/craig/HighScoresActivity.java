/*
 * Shows high-score pages in a WebView and lets a spinner choose among five actions. Positions 0 to
 * 2 load a page on the UI thread. Position 3 deletes the opponent replays and closes with a
 * refresh result. Position 4 resends our score on a background thread behind a cancelable progress
 * dialog. The threadSave field is shared by the resend, the dialog's cancel listener and onStop,
 * so each of them can interrupt the one running resend.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.quadebex.craig.common.ReplayData;

public class HighScoresActivity extends Activity {

    /**
     * PAGE_KEY carries one of the VIEW_* values 1 to 3, which onCreate maps to spinner positions 0
     * to 2; a missing extra falls back to VIEW_PLAYER_SCORE.
     */
    public static final String PAGE_KEY = "viewPage";
    public static final String OUR_SCORE_KEY = "ourScore";
    public static final int VIEW_PLAYER_SCORE = 1;
    public static final int VIEW_TOP_SCORES = 2;
    public static final int VIEW_TOP_COUNTRIES = 3;

    /**
     * Holds the running resend thread so that a new resend, a cancel or onStop can interrupt it.
     */
    Thread threadSave;

    /** Called when the activity first starts. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.high_scores);
        // Closing with OK or Back returns this code unless refreshOpponents or a resend that
        // passed its checks has replaced it with RETURN_CODE_REQUEST_REFRESH.
        setResult(RESULT_CANCELED); // default result
        final WebView wv = (WebView) findViewById(R.id.webViewMain);
        // Which page to view?
        final int p = getIntent().getIntExtra(PAGE_KEY, VIEW_PLAYER_SCORE);
        // A missing extra gives 0, which refreshOpponents treats as "no race finished" and
        // refuses.
        final int ourScore = getIntent().getIntExtra(OUR_SCORE_KEY, 0);
        // Fill drop-down menu of High Score methods
        final Spinner spinnerHighScoreType = (Spinner) findViewById(R.id.spinnerHighScoreList);
        ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(
                this, R.array.spinnerHighScoreList, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerHighScoreType.setAdapter(adapter);
        // Set default view
        wv.getSettings().setJavaScriptEnabled(true);
        // Only the spinner position is set here, and no page is loaded yet; any other value of p
        // leaves the spinner at its default position.
        if (p == VIEW_PLAYER_SCORE) { // Which page to view?
            spinnerHighScoreType.setSelection(0);
        } else if (p == VIEW_TOP_SCORES) {
            spinnerHighScoreType.setSelection(1);
        } else if (p == VIEW_TOP_COUNTRIES) {
            spinnerHighScoreType.setSelection(2);
        }
        // Now configure it to respond to selection changes
        spinnerHighScoreType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
               // The race number is read again on every selection, so each load uses the current
               // setting.
               final int raceNum = Utils.getRaceNum(HighScoresActivity.this);
               // Positions follow the spinner array: 0 is our score, 1 top scores, 2 top
               // countries, 3 refresh opponents, 4 resend.
               switch (spinnerHighScoreType.getSelectedItemPosition()) {
               case 0:
                  // This Thread is never started; runOnUiThread only calls its run() on the UI
                  // thread, where WebView calls must be made.
                  Thread thread = new Thread(new Runnable() {
                     public void run() {
                        // The placeholder is shown until loadUrl replaces it with the server page.
                        wv.loadData("<html><p>Loading ...</p></html>", "text/html", "utf-8");
                        wv.reload();
                        // The page gets the race number and our points as query parameters, so it
                        // can place our score.
                        wv.loadUrl("http://highscores.example/highscores.html?Race="+raceNum+"&Points="+ourScore);
                     } // run
                  });
                  runOnUiThread(thread);
                  break;
               case 1:
                  thread = new Thread(new Runnable() {
                     public void run() {
                        wv.loadData("<html><p>Loading ...</p></html>", "text/html", "utf-8");
                        wv.loadUrl("http://highscores.example/highscores.html?TopScores&Race="+raceNum);
                     } // run
                  });
                  runOnUiThread(thread);
                  break;
               case 2:
                  thread = new Thread(new Runnable() {
                     public void run() {
                        wv.loadData("<html><p>Loading ...</p></html>", "text/html", "utf-8");
                        wv.loadUrl("http://highscores.example/highscores.html?TopCountries&Race="+raceNum);
                     } // run
                  });
                  runOnUiThread(thread);
                  break;
               case 3:
                  // May finish the activity, so nothing should follow it in this case.
                  refreshOpponents(ourScore);
                  break;
               case 4:
                  resendHighScore(ourScore);
                  break;
               } // switch
            }

			@Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // OK button
        final Button okBtn = (Button) findViewById(R.id.buttonOK);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
    }

    /**
     * A score of 0 means no race has been finished, so only a warning is shown. Otherwise the
     * opponent replays for the current race are deleted, and the activity returns the refresh code
     * to the caller and closes.
     */
    private void refreshOpponents(final int ourScore) {
       // Don't delete of there is no High Score
       if (ourScore == 0) {
          new AlertDialog.Builder(HighScoresActivity.this).setMessage("Please finish a race first.")
             .setPositiveButton("OK",  null).show();
       } else {
          final int raceNum = Utils.getRaceNum(this);
          ReplayMgr.deleteOpponentReplayDataFromPhoneMemory(raceNum, this); // erase opponents
          setResult(StartScreenActivity.RETURN_CODE_REQUEST_REFRESH);
          HighScoresActivity.this.finish();
       }
    }


    /**
     * Loads our replay data on a background thread. It sends that data only when it exists and has
     * scores on all tracks. It then deletes the opponent replays, sets the refresh result, and
     * posts the player-score page to the UI thread. Otherwise it posts a warning and resets the
     * spinner.
     */
    private void resendHighScore(final int ourScore) {
       // Show "Please Wait" message
       final ProgressDialog progressDialogSave = new ProgressDialog(this);
       progressDialogSave.setMessage("Saving High Score ...");
       progressDialogSave.setCancelable(true);
       progressDialogSave.setProgressStyle(ProgressDialog.STYLE_SPINNER);
       progressDialogSave.show();
       // Interrupt any resend already running
       if (threadSave != null) threadSave.interrupt();
       // Try to save high scores
       final int raceNum = Utils.getRaceNum(this);
       // The field is assigned before the cancel listener is registered; the listener reads it
       // when a cancel happens, so it interrupts whichever resend is current.
       threadSave = new Thread() {
          @Override
          public void run() {
             // Runs off the UI thread; a null result or incomplete scores take the warning branch
             // below.
             final ReplayData ourReplayData = ReplayMgr.loadOurReplayDataFromPhoneMemory(raceNum, HighScoresActivity.this);
             // Check if have scores on all tracks
             if ((ourReplayData != null) && (ourReplayData.hasScoresOnAllTracks())) {
                // try to save scores
                NetworkMgr.sendReplayDataToServer(ourReplayData, HighScoresActivity.this, progressDialogSave);
                ReplayMgr.deleteOpponentReplayDataFromPhoneMemory(raceNum, HighScoresActivity.this); // erase opponents
                // setResult is called from this background thread, before the UI update is posted.
                setResult(StartScreenActivity.RETURN_CODE_REQUEST_REFRESH);
                // show high scores
                new Handler(getMainLooper()) {
                   public void handleMessage(Message msg) {
                      // Any failure, for example views gone after the activity closed, is only
                      // printed and not rethrown.
                      try {
                         Spinner spinnerHighScoreType = (Spinner) HighScoresActivity.this.findViewById(R.id.spinnerHighScoreList);
                         spinnerHighScoreType.setSelection(0);
                         final WebView wv = (WebView) HighScoresActivity.this.findViewById(R.id.webViewMain);
                         boolean isForTilt = ControlsActivity.getUseTiltSensor(HighScoresActivity.this);
                         // Here the Race query value is 1 when the tilt-sensor setting is on and 0
                         // otherwise, not the race number used by the spinner loads.
                         if (isForTilt) {
                            wv.loadUrl("http://highscores.example/highscores.html?Race=1&Points="+ourScore);
                         } else {
                            wv.loadUrl("http://highscores.example/highscores.html?Race=0&Points="+ourScore);
                         }
                         wv.reload();
                      } catch (Throwable e) {
                         e.printStackTrace();
                      }
                   }
                }.sendEmptyMessage(0);
             } else {
                new Handler(getMainLooper()) {
                   public void handleMessage(Message msg) {
                      try {
                         // The dialog is dismissed in this branch before the warning is shown.
                         progressDialogSave.dismiss();
                         Spinner spinnerHighScoreType = (Spinner) HighScoresActivity.this.findViewById(R.id.spinnerHighScoreList);
                         spinnerHighScoreType.setSelection(0);
                         // Warn user
                         new AlertDialog.Builder(HighScoresActivity.this).setMessage("Sorry, you need to score points on all tracks before getting a high score.")
                            .setPositiveButton("OK",  null).show();
                      } catch (Throwable e) {
                         e.printStackTrace();
                      }
                   }
                }.sendEmptyMessage(0);
             }
          }
       };
       // Cancelling the dialog interrupts the resend and resets the spinner so it can be re-selected.
       progressDialogSave.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
           // Interrupt the resend
           if (threadSave != null) threadSave.interrupt();
           // set back to home view
           Spinner spinnerHighScoreType = (Spinner) HighScoresActivity.this.findViewById(R.id.spinnerHighScoreList);
           spinnerHighScoreType.setSelection(0);
        }
       });
       // The thread is started only after the cancel listener is set, so a cancel at any point
       // interrupts it.
       threadSave.start();
    }

    /**
     * Interrupts any resend before the activity leaves the screen.
     */
    @Override
    protected void onStop() {
       // Interrupt the saving of High Scores
       if (threadSave != null) threadSave.interrupt();
       // Now call default function
       super.onStop();
    }

}
