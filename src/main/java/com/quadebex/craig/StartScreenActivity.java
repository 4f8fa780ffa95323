/*
 * Drives the game's start screen: it shows the chosen track, car and control mode, the player's
 * saved score, and three nearby opponents from the leaderboard, and it launches the race and
 * settings screens. Opponent loading follows one path: refreshAll puts "Loading ..." placeholders
 * in the table, a worker thread reads cached opponents from the phone or else from the server, and
 * guiHandler then calls refreshScores on the main thread to fill the table. The fields opponents
 * and ourPointsVal are shared between those threads. On the first creation in a process, showAd
 * runs once on its own thread to fetch a server message. Child activities report back through the
 * RETURN_CODE_* result codes, which onActivityResult turns into a table reload, name entry, a
 * score upload, or a plain redraw.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.quadebex.craig.common.ReplayData;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class StartScreenActivity extends Activity {
	public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	public static final int REQUEST_CODE_UNSPECIFIED = 0;
	/**
	 * Used for the first-run ControlsActivity launch, so onActivityResult knows to show the EULA
	 * afterwards instead of onCreate.
	 */
	public static final int REQUEST_CODE_FINISHED_SETTING_CONTROLS = 1;
	/**
	 * Result codes that child activities return, dispatched in onActivityResult. A value of 0 also
	 * equals Activity.RESULT_CANCELED, so a back-press lands in the same plain-redraw branch as
	 * NO_REFRESH.
	 */
	public static final int RETURN_CODE_REQUEST_NO_REFRESH = 0;
	public static final int RETURN_CODE_REQUEST_REFRESH = 1;
	public static final int RETURN_CODE_REQUEST_PLAYER_NAME_AND_SAVE = 2;
	public static final int RETURN_CODE_NAME_ENTRY_ACTIVITY = 3;

	private static final int DIALOG_EULA = 1;
	private static final int DIALOG_NO_LICENSE = 2;
	
	/**
	 * Written by the worker thread in loadOpponentsFromPhone and read on the main thread by
	 * refreshScores after guiHandler's message arrives.
	 */
	private ReplayDataOpponents opponents;
	
	volatile ReplayDataOpponents opponentData;
	Handler guiHandler;
	/**
	 * Volatile because it is written on the worker thread by loadOpponentsFromServer and on the
	 * main thread by refreshScores. It is also read when the high-scores button is pressed.
	 */
	volatile int ourPointsVal;
	
	/**
	 * Decodes the drawable, scales it to 10x17 pixels with filtering, and paints it onto a new
	 * ARGB_4444 bitmap of the same size. The copy is returned, so every car icon in the table has
	 * the same footprint whatever the source image size.
	 */
	public static Bitmap drawCar(int carResource, Activity activity) {
		
		Bitmap carBitmap = Bitmap.createBitmap(10,17,Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(carBitmap);
		Bitmap car;
		car = Bitmap.createScaledBitmap( BitmapFactory.decodeResource(activity.getResources(), carResource), 10, 17, true);
		canvas.drawBitmap(car, 0, 0, null);
		
		return carBitmap;
	}

	/**
	 * Our saved total for this race is sent with the request, which is why it is read first; with
	 * no saved replay, 0 is sent. Only a non-null result is cached on the phone, so a failed fetch
	 * returns null and leaves the cache untouched.
	 */
	public ReplayDataOpponents loadOpponentsFromServer(int raceNum) {
		
		ReplayData replayDataObj = ReplayMgr.loadOurReplayDataFromPhoneMemory(raceNum,this); 
		
		if (replayDataObj != null) {
			
			ourPointsVal = replayDataObj.getTotalScore();
			
		} else {
			
			ourPointsVal = 0;
		}

			
		ReplayDataOpponents opponents = NetworkMgr.loadReplayDataFromServer(raceNum,ourPointsVal,this);
		if (opponents != null) {
			//Save it on phone.
			ReplayMgr.saveLoadedReplaysOnPhone(raceNum,this,opponents);
		}
		return opponents;
	}
	
	/**
	 * Runs on the worker thread started by refreshAll; the server is tried only when nothing is
	 * cached. The empty message is always sent, even when both sources return null, so
	 * refreshScores still runs; in that case the opponent rows keep their "Loading ..." text.
	 */
	public void loadOpponentsFromPhone(int raceNum) {
		
		//First try loading replays from phone memory.
		opponents = ReplayMgr.loadOpponentsFromPhone(raceNum, this);
		if ( opponents == null ) {
			//Silently fetch opponents in background.
			opponents = loadOpponentsFromServer(raceNum);
		}

		guiHandler.sendEmptyMessage(0);
		
	
	}

	/**
	 * Removes one trailing character at a time, re-measuring the painted bounds each time, until
	 * the text fits maxWidth pixels. For example, a 10-character name measuring 140 px with
	 * maxWidth 120 shrinks to 9, then 8 characters, and so on until it measures 120 or less. The
	 * loop stops on an empty string if nothing fits.
	 */
	private String correctLength(TextView tv,String txt,int maxWidth) {
		
		Rect size = new Rect();
		tv.getPaint().getTextBounds(txt, 0, txt.length(), size);
		int width = size.right-size.left;
		while(width > maxWidth) {
			//Correct length.
			txt = txt.substring(0,txt.length()-1);
			tv.getPaint().getTextBounds(txt, 0, txt.length(), size);
			width = size.right-size.left;
			if (txt.length() == 0) {
				break;
			}
		}
		
		return txt;
	}
	
	/**
	 * Must run on the main thread because it touches views; the worker reaches it through
	 * guiHandler. It reads the selected track, car and control mode from their screens' stored
	 * settings, and our score and car from the saved replay, and it draws opponents from the
	 * opponents field without loading anything itself.
	 */
	public void refreshScores() {
		Bitmap carBitmap;
		
		int selectedTrack = TrackSelectActivity.getTrackSelected(this);
		
		
		TableLayout scoresTL = (TableLayout) findViewById(R.id.tableLayoutPlayerScores);
		Button buttonHighScores = (Button) findViewById(R.id.buttonHighScores);
		
		if (selectedTrack == TrackSelectActivity.TRACK_USA_AUS_SWD) {
			
			((TextView) findViewById(R.id.textViewRaceName)).setText("USA, AUS, SWD");
			
		} else if (selectedTrack == TrackSelectActivity.TRACK_PRO_CHALLENGE) {
			
			((TextView) findViewById(R.id.textViewRaceName)).setText("PRO CHALLENGE");
		
		} else if (selectedTrack == TrackSelectActivity.TRACK_F1_Q1) {
			
			((TextView) findViewById(R.id.textViewRaceName)).setText("FORMULA 1 - Q1");
		
		} else if (selectedTrack == TrackSelectActivity.TRACK_F1_Q2) {
			
			((TextView) findViewById(R.id.textViewRaceName)).setText("FORMULA 1 - Q2");
		
		} else if (selectedTrack == TrackSelectActivity.TRACK_F1_Q3) {
			
			((TextView) findViewById(R.id.textViewRaceName)).setText("FORMULA 1 - Q3");
		
		} else if (selectedTrack == TrackSelectActivity.TRACK_F1_Q4) {
			
			((TextView) findViewById(R.id.textViewRaceName)).setText("FORMULA 1 - Q4");
		
		} else {
			
			((TextView) findViewById(R.id.textViewRaceName)).setText("NURBURGRING");
		}
	
		// Column 0 and the high-scores button are forced visible on every refresh, whatever state
		// they were left in.
		scoresTL.setColumnCollapsed(0,false);
		buttonHighScores.setVisibility(Button.VISIBLE);
		
		// The pro challenge hides the car-selection row; INVISIBLE keeps its space in the layout.
		if (selectedTrack == TrackSelectActivity.TRACK_PRO_CHALLENGE) {
			
			((LinearLayout) findViewById(R.id.linearLayoutCarSelect)).setVisibility(LinearLayout.INVISIBLE);
			
		} else {
			
			((LinearLayout) findViewById(R.id.linearLayoutCarSelect)).setVisibility(LinearLayout.VISIBLE);
		}
		
		if (ControlsActivity.getUseTiltSensor(this)) {
			((TextView) findViewById(R.id.textViewRaceType)).setText("TILT RACE");
		} else {
			((TextView) findViewById(R.id.textViewRaceType)).setText("KEYS RACE");
		}
		
		// An unknown car type shows "???" and leaves the previous picture in ourCarPic.
		int selectedCar = CarSelectActivity.getCarSelected(this);
		
		if (selectedCar == CarSelectActivity.CAR_TYPE_SCOOTER) {
			
			((TextView) findViewById(R.id.textViewCarName)).setText("Scooter");
			((ImageView) findViewById(R.id.ourCarPic)).setImageResource(R.drawable.scooter_yellow);
		
		} else if (selectedCar == CarSelectActivity.CAR_TYPE_SUV) {

			((TextView) findViewById(R.id.textViewCarName)).setText("SUV");
			((ImageView) findViewById(R.id.ourCarPic)).setImageResource(R.drawable.car_suv_yellow);

		} else if (selectedCar == CarSelectActivity.CAR_TYPE_SPORTS) {

			((TextView) findViewById(R.id.textViewCarName)).setText("Sports Car");
			((ImageView) findViewById(R.id.ourCarPic)).setImageResource(R.drawable.car_yellow);
		
		} else if (selectedCar == CarSelectActivity.CAR_TYPE_MOTORCYCLE) {
		
			((TextView) findViewById(R.id.textViewCarName)).setText("Motorcycle");
			((ImageView) findViewById(R.id.ourCarPic)).setImageResource(R.drawable.bike_yellow);
		
		} else if (selectedCar == CarSelectActivity.CAR_TYPE_RACE_CAR) {
		
			((TextView) findViewById(R.id.textViewCarName)).setText("Race Car");
			((ImageView) findViewById(R.id.ourCarPic)).setImageResource(R.drawable.car_racecar_yellow);
		
		} else {

			((TextView) findViewById(R.id.textViewCarName)).setText("???");
		}
		
		// Our own icon is drawn red and chosen by the first entry of the replay's car types. Any
		// type not listed, including the sports car, falls through to car_red. With no saved
		// replay the score shows 0 and a yellow car is drawn.
		ReplayData replayDataObj = ReplayMgr.loadOurReplayDataFromPhoneMemory(Utils.getRaceNum(this),this); 
		
		if (replayDataObj != null) {

			ourPointsVal = replayDataObj.getTotalScore();
			((TextView) findViewById(R.id.ourPoints)).setText(String.valueOf(ourPointsVal));
			
			if (replayDataObj.getCarTypes()[0] == CarSelectActivity.CAR_TYPE_SCOOTER) {
				
				carBitmap = drawCar(R.drawable.scooter_red,this);
			} else if (replayDataObj.getCarTypes()[0] == CarSelectActivity.CAR_TYPE_SUV) {
				
				carBitmap = drawCar(R.drawable.car_suv_red,this);
			} else if (replayDataObj.getCarTypes()[0] == CarSelectActivity.CAR_TYPE_MOTORCYCLE) {
				
				carBitmap = drawCar(R.drawable.bike_red,this);
			} else if (replayDataObj.getCarTypes()[0] == CarSelectActivity.CAR_TYPE_RACE_CAR) {
				
				carBitmap = drawCar(R.drawable.car_racecar_red,this);
			} else {
			
				carBitmap = drawCar(R.drawable.car_red,this);
			}

			
			
		} else {
			
			ourPointsVal = 0;
			((TextView) findViewById(R.id.ourPoints)).setText("0");
			carBitmap = drawCar(R.drawable.car_yellow,this);
		}

		((ImageView) findViewById(R.id.ourCar)).setImageBitmap(carBitmap);

		// When opponents is null the three rows are not touched, so they keep whatever refreshAll
		// set. A null individual opponent shows "Network Error" in its row.
		if (opponents != null) {
			if (opponents.getOpponent1() != null) {
				((TextView) findViewById(R.id.player1Pos)).setText(String.valueOf(opponents.getOpponent1().getPosition()));
				TextView tv = (TextView) findViewById(R.id.player1Name);
				tv.setText(correctLength(tv,opponents.getOpponent1().getPlayerName(),120));
				((TextView) findViewById(R.id.player1Points)).setText(String.valueOf(opponents.getOpponent1().getTotalScore()));

				if (opponents.getOpponent1().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_SCOOTER) {
					
					carBitmap = drawCar(R.drawable.scooter_blue,this);
				} else if (opponents.getOpponent1().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_SUV) {
					
					carBitmap = drawCar(R.drawable.car_suv_blue,this);
				} else if (opponents.getOpponent1().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_MOTORCYCLE) {
					
					carBitmap = drawCar(R.drawable.bike_blue,this);
				} else if (opponents.getOpponent1().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_RACE_CAR) {
					
					carBitmap = drawCar(R.drawable.car_racecar_blue,this);
				} else {
				
					// Each opponent row has its own default blue car (car_blue_1, 2 or 3), so the
					// three default icons differ.
					carBitmap = drawCar(R.drawable.car_blue_1,this);
				}

				((ImageView) findViewById(R.id.blueCar1)).setImageBitmap(carBitmap);
			} else {
				((TextView) findViewById(R.id.player1Pos)).setText("-");
				((TextView) findViewById(R.id.player1Name)).setText("Network Error");
				((TextView) findViewById(R.id.player1Points)).setText("-");
			}
			
			if (opponents.getOpponent2() != null) {
				((TextView) findViewById(R.id.player2Pos)).setText(String.valueOf(opponents.getOpponent2().getPosition()));
				TextView tv = (TextView) findViewById(R.id.player2Name);
				tv.setText(correctLength(tv,opponents.getOpponent2().getPlayerName(),120));
				((TextView) findViewById(R.id.player2Points)).setText(String.valueOf(opponents.getOpponent2().getTotalScore()));
	
				if (opponents.getOpponent2().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_SCOOTER) {
					
					carBitmap = drawCar(R.drawable.scooter_blue,this);
				} else if (opponents.getOpponent2().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_SUV) {
					
					carBitmap = drawCar(R.drawable.car_suv_blue,this);
				} else if (opponents.getOpponent2().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_MOTORCYCLE) {
					
					carBitmap = drawCar(R.drawable.bike_blue,this);
				} else if (opponents.getOpponent2().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_RACE_CAR) {
					
					carBitmap = drawCar(R.drawable.car_racecar_blue,this);
				} else {
				
					carBitmap = drawCar(R.drawable.car_blue_2,this);
				}

				((ImageView) findViewById(R.id.blueCar2)).setImageBitmap(carBitmap);
			} else {
				((TextView) findViewById(R.id.player2Pos)).setText("-");
				((TextView) findViewById(R.id.player2Name)).setText("Network Error");
				((TextView) findViewById(R.id.player2Points)).setText("-");
			}
			
			if (opponents.getOpponent3() != null) {
				((TextView) findViewById(R.id.player3Pos)).setText(String.valueOf(opponents.getOpponent3().getPosition()));
				TextView tv = (TextView) findViewById(R.id.player3Name);
				tv.setText(correctLength(tv,opponents.getOpponent3().getPlayerName(),120));
				((TextView) findViewById(R.id.player3Points)).setText(String.valueOf(opponents.getOpponent3().getTotalScore()));
				// Our position is shown only when the third opponent outscores us, as one place
				// below that opponent. For example, opponent 3 at position 41 with 900 points
				// against our 850 shows 42. Otherwise the field is cleared.
				TextView ourPosView = (TextView) findViewById(R.id.ourPos);
				if (opponents.getOpponent3().getTotalScore() > ourPointsVal) {
					ourPosView.setText(String.valueOf(opponents.getOpponent3().getPosition()+1));					
				} else {
					ourPosView.setText("");
				}
				

				
				if (opponents.getOpponent3().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_SCOOTER) {
					
					carBitmap = drawCar(R.drawable.scooter_blue,this);
				} else if (opponents.getOpponent3().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_SUV) {
					
					carBitmap = drawCar(R.drawable.car_suv_blue,this);
				} else if (opponents.getOpponent3().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_MOTORCYCLE) {
					
					carBitmap = drawCar(R.drawable.bike_blue,this);
				} else if (opponents.getOpponent3().getCarTypes()[0] == CarSelectActivity.CAR_TYPE_RACE_CAR) {
					
					carBitmap = drawCar(R.drawable.car_racecar_blue,this);
				} else {
				
					carBitmap = drawCar(R.drawable.car_blue_3,this);
				}

				((ImageView) findViewById(R.id.blueCar3)).setImageBitmap(carBitmap);
			} else {
				((TextView) findViewById(R.id.player3Pos)).setText("-");
				((TextView) findViewById(R.id.player3Name)).setText("Network Error");
				((TextView) findViewById(R.id.player3Points)).setText("-");
			}
		} 
		
		// Clears our position unless our replay has scores on every track, even if the
		// third-opponent check above just set it.
		if (replayDataObj == null || replayDataObj.hasScoresOnAllTracks() == false) {
		
			((TextView) findViewById(R.id.ourPos)).setText("");
		}

	}
	
	/**
	 * Static, so the server message is fetched only on the first onCreate in the process; later
	 * creations clear the status line instead.
	 */
	static boolean shownAd = false;
	Thread showAdThread;
	
	/**
	 * Builds a fresh Handler on the main looper each call, so this can be called from any thread,
	 * including showAd's worker. The view lookup is null-checked, and failures are printed rather
	 * than thrown. Red text is also set bold; green keeps the current typeface.
	 */
	private void updateServerConnectMessage(final String message,final boolean setRed) {
		
		Handler guiHandler = new Handler(getMainLooper()) {  
			@Override  
			public void handleMessage(Message msg) {
				try {
					
					TextView tv = (TextView) findViewById(R.id.textViewServerConnect);
					if (tv != null) {
						tv.setText(message);
						if (setRed) {
							tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD );
							tv.setTextColor(Color.RED);
						} else {
							tv.setTextColor(Color.GREEN);
						}
					}
					
				} catch (Throwable e) {
					e.printStackTrace();
				}
									
			}
		};	  		
		guiHandler.sendEmptyMessage(0);
	
	}
	
	
	/**
	 * Runs on the worker thread from onCreate. The app's version name, or "unknown" if the package
	 * lookup fails, is sent to NetworkMgr.getAd. Any Throwable from the fetch, including network
	 * failures, lands in the outer catch and shows "No Connection." in red.
	 */
	private void showAd() {
		
		try {
			
			
			String version = "unknown";
			try {
				PackageInfo pi;
				pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				version = pi.versionName;
			} catch (PackageManager.NameNotFoundException e1) {
			}
						
			final String displayMessage = NetworkMgr.getAd(version);
			updateServerConnectMessage("Connected.",false);
			
			// Replies that are null, 8 characters or shorter, or contain "Apache" are dropped
			// after the status has already been set to "Connected.".
			if (displayMessage == null || displayMessage.length() <= 8 || displayMessage.indexOf("Apache") > -1) {
				//Do not display message.
				return;
			}
			
			
			if (displayMessage.startsWith("http://")) {
				
				//Just open web browser to address.
				Intent myIntent = new Intent(StartScreenActivity.this, WebPageActivity.class);
				myIntent.putExtra("webSiteAddress", displayMessage);
				StartScreenActivity.this.startActivity(myIntent);
				
			} else {
	
							
				Handler guiHandler = new Handler(getMainLooper()) {  
					@Override  
					public void handleMessage(Message msg) {
						try {
							new AlertDialog.Builder(StartScreenActivity.this)
							.setMessage(displayMessage)
							.setPositiveButton("OK", null)
							.show();
						} catch (Throwable e) {
							e.printStackTrace();
						}
											
					}
				};	  		
				guiHandler.sendEmptyMessage(0);
					
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
			updateServerConnectMessage("No Connection.",true);
			
		}

	}
	
    /**
     * Orientation is locked to portrait before the race starts; onActivityResult releases it to
     * unspecified when the race activity returns.
     */
    private void startGameNow(boolean landscapeMode) {
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if (landscapeMode) {

			Intent myIntent = new Intent(StartScreenActivity.this, CraigsRaceLandscapeActivity.class);
			StartScreenActivity.this.startActivityForResult(myIntent, REQUEST_CODE_UNSPECIFIED);
			
		} else {

			Intent myIntent = new Intent(StartScreenActivity.this, CraigsRacePortraitActivity.class);
			StartScreenActivity.this.startActivityForResult(myIntent, REQUEST_CODE_UNSPECIFIED);
			
		}

		
    }
	/**
	 * The tilt sensor always uses the landscape race; with keys the stored landscape preference
	 * decides.
	 */
	private void startGame() {
		
		SharedPreferences settings = getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);

		if (ControlsActivity.getUseTiltSensor(this)) {

			startGameNow(true);
	
		} else {
		
	     	startGameNow(ControlsActivity.getUseLandscapeMode(settings));

		}
	
	}
	
	/**
	 * Called by showDialog. The unlicensed dialog cannot be cancelled, so the user must choose,
	 * and both buttons finish this activity; the buy button first opens the app's market page.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    case DIALOG_EULA:
	    	//Dialog has not been accepted.
	    	dialog = Eula.create(this);
	    	break;
	    case DIALOG_NO_LICENSE:
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(
                                Intent.ACTION_VIEW, 
                                Uri.parse("http://market.android.com/details?id=" 
                                                 + getPackageName()));
                        startActivity(marketIntent);

                        finish();
                    }
                })

                .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
	    		.create();
	    	break;
	    default:
	    	dialog = null;
	    }
	    return dialog;
	}
	
    /**
     * Order matters here: guiHandler must exist before refreshAll starts the worker that posts to
     * it, and requestWindowFeature must come before setContentView or Android rejects it.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		

		final SharedPreferences settings = getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);
		
		//Screen has not been setup.... display controls screen.
		if (ControlsActivity.hasBeenSet(settings) == false) {
			
			Intent myIntent = new Intent(this, ControlsActivity.class);
			startActivityForResult(myIntent, REQUEST_CODE_FINISHED_SETTING_CONTROLS);	
		
		} else {
        
			//Check EULA.
			if (settings.getBoolean("eula.accepted", false) == false) {
				//Dialog has not been accepted.
				showDialog(DIALOG_EULA);
			}
		}

        // A pending refresh request deletes the cached opponent files before refreshAll runs, so
        // the load below has to go to the server.
        if (ScoreMgr.requestOpponentRefresh(this)) {
        	
        	//Refresh request has been set. Delete all opponent files.
        	ReplayMgr.deleteAllReplays(this,true);
        	
        }
		
        // Created on the main thread without an explicit looper, so it binds to the main looper
        // and refreshScores runs on the UI thread.
        guiHandler = new Handler() {
            public void handleMessage(Message msg) {
        	
            	refreshScores();
    			        
            }
        };
   
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_screen);

        
        // Create the adView.
        AdView adView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);

        LinearLayout layout = (LinearLayout)findViewById(R.id.admobLinearLayout);

        // Add the adView to it.
        layout.addView(adView);

        // Initiate a generic request.
        adView.loadAd(new AdRequest());
        
        Button switchRaceBtn = (Button) findViewById(R.id.buttonSwitchRace);
        switchRaceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent myIntent = new Intent(StartScreenActivity.this, TrackSelectActivity.class);
            	myIntent.putExtra(TrackSelectActivity.DISPLAY_LEVEL,TrackSelectActivity.DISPLAY_ROOT_LEVEL);
            	StartScreenActivity.this.startActivityForResult(myIntent, REQUEST_CODE_UNSPECIFIED);
            }
        });

        Button switchCarBtn = (Button) findViewById(R.id.buttonSwitchCar);
        switchCarBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent myIntent = new Intent(StartScreenActivity.this, CarSelectActivity.class);
            	StartScreenActivity.this.startActivityForResult(myIntent, REQUEST_CODE_UNSPECIFIED);
            }
        });

        Button worldRaceBtn = (Button) findViewById(R.id.buttonWorldRace);
        worldRaceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	startGame();        
            }
        });

        Button settingsBtn = (Button) findViewById(R.id.buttonSettings);
        settingsBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent myIntent = new Intent(StartScreenActivity.this, PreferencesActivity.class);
            	StartScreenActivity.this.startActivityForResult(myIntent, REQUEST_CODE_UNSPECIFIED);
            }
        });
        
        Button controlsBtn = (Button) findViewById(R.id.buttonControls);
        controlsBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent myIntent = new Intent(StartScreenActivity.this, ControlsActivity.class);
            	StartScreenActivity.this.startActivityForResult(myIntent, REQUEST_CODE_UNSPECIFIED);
            }
        });

        Button currentHighScoresBtn = (Button) findViewById(R.id.buttonHighScores);
        currentHighScoresBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent myIntent = new Intent(StartScreenActivity.this, HighScoresActivity.class);
            	myIntent.putExtra(HighScoresActivity.PAGE_KEY,HighScoresActivity.VIEW_PLAYER_SCORE);
            	// Passes the score as last computed, which may still be 0 if the worker has not
            	// finished.
            	myIntent.putExtra(HighScoresActivity.OUR_SCORE_KEY,ourPointsVal);
            	StartScreenActivity.this.startActivityForResult(myIntent, REQUEST_CODE_UNSPECIFIED);
            }
        });

        CheckBox soundCB = (CheckBox) findViewById(R.id.checkBoxSound);
        soundCB.setChecked(PreferencesActivity.getUseSound(settings));
        // Writes straight to the shared "useSound" preference so the setting takes effect without
        // visiting the preferences screen.
        soundCB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	        {
	    		SharedPreferences.Editor editor = settings.edit();
	    		editor.putBoolean("useSound", isChecked);
	    		editor.commit();
	        }
        });
        
        refreshAll();
        
		// The flag is set before the thread starts, so a quick re-creation of the activity cannot
		// start a second fetch.
		if (shownAd == false) {
			shownAd = true;
		        		        		
			//Try to show ad.
			showAdThread = new Thread(
				new Runnable() {
		            public void run() {
		            	showAd();
		            	showAdThread = null;
		            }
		        }
			);
			showAdThread.start();
		} else {
			updateServerConnectMessage("",false);
		}
        
    }
    
    /**
     * Pressing the menu key opens the controls screen instead of showing a menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		Intent myIntent = new Intent(StartScreenActivity.this, ControlsActivity.class);
		StartScreenActivity.this.startActivityForResult(myIntent, REQUEST_CODE_UNSPECIFIED);    	
    	
        return true;
    }
    
    /**
     * Placeholders are set on the main thread first, and the table stays in that state until the
     * worker's message reaches refreshScores. The race number is read here, on the main thread,
     * and captured as final for the worker.
     */
    private void refreshAll() {
    	
    	final int raceNum = Utils.getRaceNum(this);
        ((TextView) findViewById(R.id.player1Pos)).setText("");
    	((TextView) findViewById(R.id.player1Name)).setText("Loading ...");
    	((TextView) findViewById(R.id.player1Points)).setText("");
    	((TextView) findViewById(R.id.player2Pos)).setText("");
    	((TextView) findViewById(R.id.player2Name)).setText("Loading ...");
    	((TextView) findViewById(R.id.player2Points)).setText("");
    	((TextView) findViewById(R.id.player3Pos)).setText("");
    	((TextView) findViewById(R.id.player3Name)).setText("Loading ...");
    	((TextView) findViewById(R.id.player3Points)).setText("");        	
    	
        new Thread(
    			new Runnable() {
    	            public void run() {
    	            	Thread.yield();
	        			loadOpponentsFromPhone(raceNum);
    	            }
    	        }
    			).start();
        
    }

	/**
	 * Uploads our saved replay, then deletes this race's cached opponents so that refreshAll
	 * cannot reuse them and fetches a fresh set from the server.
	 */
	private void saveScoreAndRestart() {
	
		final int raceNum = Utils.getRaceNum(this);
		
		final ReplayData ourReplayData  = ReplayMgr.loadOurReplayDataFromPhoneMemory(raceNum,this);
		
		NetworkMgr.sendReplayDataToServer(ourReplayData,this);

		ReplayMgr.deleteOpponentReplayDataFromPhoneMemory(raceNum,this);
		
		refreshAll(); 

	}
	
	/**
	 * Every return releases the portrait lock that startGameNow set. REQUEST_REFRESH reloads the
	 * opponents; PLAYER_NAME_AND_SAVE opens name entry, whose own return code then triggers the
	 * upload; any other code only redraws from the opponents already held.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		//Return to normal orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);		
		
		// See which child activity is calling us back.
		if (resultCode == RETURN_CODE_REQUEST_REFRESH) {
			
			refreshAll(); 

		} else if (resultCode == RETURN_CODE_REQUEST_PLAYER_NAME_AND_SAVE) {

			Intent myIntent = new Intent(StartScreenActivity.this, NameEntryActivity.class);
			StartScreenActivity.this.startActivityForResult(myIntent, REQUEST_CODE_UNSPECIFIED);    	
			
		} else if (resultCode == RETURN_CODE_NAME_ENTRY_ACTIVITY) {

			saveScoreAndRestart();
			
		} else {
			
			refreshScores();	

		}
		
		if (requestCode == REQUEST_CODE_FINISHED_SETTING_CONTROLS) {
			
			if (getSharedPreferences("craigsRacePrefs", MODE_PRIVATE).getBoolean("eula.accepted", false) == false) {
				//Dialog has not been accepted.
				showDialog(DIALOG_EULA);
			}
			
		}
		// Re-reads the sound preference because the preferences screen may have changed it.
		// setChecked fires the listener only when the state changes, and then it writes back the
		// same value.
		SharedPreferences settings = getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);
        CheckBox soundCB = (CheckBox) findViewById(R.id.checkBoxSound);
        soundCB.setChecked(PreferencesActivity.getUseSound(settings));

		
	}

	
	
}
