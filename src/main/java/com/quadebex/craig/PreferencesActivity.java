/*
 * Shows the game's settings screen. When the screen is created, it loads each control's state from
 * the private preferences file named by PREFS_NAME, and when the screen finishes it writes every
 * control back in one commit. The static getters give the rest of the game the same keys and
 * defaults, so the screen and any caller agree on what an unset key means. Replay deletion is
 * picked with a confirm-guarded checkbox but only carried out in finish, which then returns a
 * refresh result code in place of the default canceled result.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.Random;

public class PreferencesActivity extends Activity {
	/**
	 * Every getter and the save step open this file in private mode; the key constants below name
	 * entries within it.
	 */
	public static final String PREFS_NAME = "craigsRacePrefs"; 
    public static final String PLAYER_NAME = "playerName";
    public static final String SHOW_CONTROLS = "showControls";
    public static final String ZOOM_LEVEL = "zoomLevel";
    public static final String USE_OPENGL = "useOpenGL";
    public static final String VIBRATE_ON = "vibrateOn";
    public static final String USE_SOUND = "useSound";
    public static final String SOUND_VOLUME = "soundVolume";
    public static final String MUSIC_VOLUME = "backgroundMusicVolume";
    /**
     * Private key, read and written only by getPlayerUID.
     */
    private static final String UNIQUE_ID = "uniqueId";
    public static final String MUSIC_TRACK = "backgroundMusicTrackNum";
    /**
     * The two zoom factors the radio buttons map to, stored and compared as exact float values.
     */
    private static final float ZOOM_X15 = 1.5f;
    private static final float ZOOM_X1 = 1f;
    /**
     * Used when a volume key is unset, so the seek bars start at 70 and 90 before the first save.
     */
    public final static int MUSIC_VOLUME_DEFAULT = 70;
    public final static int SOUND_VOLUME_DEFAULT = 90;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.preferences);
        // Stays the result unless finish deletes replays and replaces it.
        setResult(RESULT_CANCELED);// default return value
        // Gets appended to the title's layout text; stays "?" if the package lookup throws.
        String version = "?";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	// leave default version
        }
        final TextView title = (TextView)findViewById(R.id.textVersion);
        final String titleStr = title.getText().toString()+version;
        title.setText(titleStr);
        
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        final EditText nameWidget = (EditText)findViewById(R.id.editName);
        nameWidget.setText(getPlayerName(settings));
        RadioGroup zoomRG = (RadioGroup) findViewById(R.id.radioGroupZoom);
        // Only an exact match on 1 or 1.5 checks a button. Any other stored value leaves the group
        // as the layout set it, and then finish writes no zoom, keeping the old value.
        if (getZoomLevel(settings) == ZOOM_X1) {
    		zoomRG.check(R.id.radioZoom1);
    	} else if (getZoomLevel(settings) == ZOOM_X15) {
    		zoomRG.check(R.id.radioZoom15);
    	}
        CheckBox openGLCB = (CheckBox) findViewById(R.id.checkBoxOpenGL);
        openGLCB.setChecked(getUseOpenGL(settings));
        CheckBox showControlsCB = (CheckBox) findViewById(R.id.checkBoxShowControls);
        showControlsCB.setChecked(getShowControls(settings));
        CheckBox vibrateCB = (CheckBox) findViewById(R.id.checkBoxVibrate);
        vibrateCB.setChecked(getVibrate(settings));
        final CheckBox deleteReplayCB = (CheckBox) findViewById(R.id.checkBoxDeleteReplay);
        // Checking the box only asks for confirmation; nothing is removed until finish reads the
        // box.
        deleteReplayCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if (isChecked) {
				    AlertDialog.Builder alert1 = new AlertDialog.Builder(PreferencesActivity.this)
				    .setTitle("Confirm Delete")
				    .setMessage("Are you sure you want to delete your replay data?")
				    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				        // Yes leaves the box checked, so finish will delete the replays.
				        public void onClick(DialogInterface dialog, int whichButton) {
				            // Do nothing - OK has been selected
				        }
				    })
				    .setNegativeButton("No", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				            // Unchecking fires this listener again with isChecked false, which
				            // shows no dialog.
				            deleteReplayCB.setChecked(false);
				        }
				    })
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				        public void onCancel(DialogInterface dialog) {
				            // Back or a tap outside the dialog is a No too.
				            deleteReplayCB.setChecked(false);
				        }
				    });

				    alert1.show();
               }  
           
            }
        });
        
        SeekBar soundSB = (SeekBar) findViewById(R.id.seekBarSoundLevel);
        // Progress is the stored volume as an int, 90 by default.
        soundSB.setProgress(getSoundVolume(settings));
        SeekBar musicSB = (SeekBar) findViewById(R.id.seekBarMusicLevel);
        musicSB.setProgress(getMusicVolume(settings));
        
        Button creditsBtn = (Button) findViewById(R.id.buttonCredits);
        creditsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(PreferencesActivity.this,CreditsActivity.class);
                startActivity(myIntent);
			}
		});
               
        Button helpBtn = (Button) findViewById(R.id.buttonHelp);
        helpBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(PreferencesActivity.this,HelpActivity.class);
				// Tells the help screen which layout resource to show.
				myIntent.putExtra("xmlScreen", R.layout.help_dialog); 
				startActivity(myIntent);
			}
		});

        Button okBtn = (Button) findViewById(R.id.buttonOK);
        okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
     
    }

    /**
     * Saving here instead of in the OK handler means any path that calls finish saves as well,
     * including the default back action.
     */
    @Override
    public void finish() {
    	// Save the preferences
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = settings.edit();
    	// The name is stored as typed; an empty field stores an empty string, the same as the
    	// getter's default.
    	editor.putString(PLAYER_NAME, ((EditText)findViewById(R.id.editName)).getText().toString());
    	
    	RadioGroup zoomRG = (RadioGroup) findViewById(R.id.radioGroupZoom);
    	if (zoomRG.getCheckedRadioButtonId() == R.id.radioZoom1) {
    		editor.putFloat(ZOOM_LEVEL, ZOOM_X1);
    	} else if (zoomRG.getCheckedRadioButtonId() == R.id.radioZoom15) {
    		editor.putFloat(ZOOM_LEVEL, ZOOM_X15);
    	}
    	
    	editor.putBoolean(USE_OPENGL, ((CheckBox) findViewById(R.id.checkBoxOpenGL)).isChecked());
    	editor.putBoolean(SHOW_CONTROLS, ((CheckBox) findViewById(R.id.checkBoxShowControls)).isChecked());
    	editor.putBoolean(VIBRATE_ON, ((CheckBox) findViewById(R.id.checkBoxVibrate)).isChecked());
    	
    	CheckBox deleteReplayCB = (CheckBox) findViewById(R.id.checkBoxDeleteReplay);
    	if (deleteReplayCB.isChecked()) {
            // Runs only if the box is still checked at this point; a No or a cancel in the dialog
            // has already cleared it.
            ReplayMgr.deleteAllReplays(this, false);
            // Replaces the canceled default set in onCreate, so the caller gets
            // StartScreenActivity.RETURN_CODE_REQUEST_REFRESH.
            setResult(StartScreenActivity.RETURN_CODE_REQUEST_REFRESH);
        }
    	
    	// Volumes are saved as the raw seek bar progress, the same scale getUseMusic compares
    	// against 15.
    	editor.putInt(SOUND_VOLUME, ((SeekBar) findViewById(R.id.seekBarSoundLevel)).getProgress());
    	editor.putInt(MUSIC_VOLUME, ((SeekBar) findViewById(R.id.seekBarMusicLevel)).getProgress());
    	
		// Commit the edits!
		editor.commit();
    	
        super.finish();
    }
    
    /**
     * Returns a stable per-install id. A stored nonzero value is returned as is; otherwise one is
     * derived once, saved, and reused by every later call.
     */
    public static long getPlayerUID(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);    		
		long uid = settings.getLong(UNIQUE_ID, 0);
		
		if (uid==0) {
    		// use the handset's ANDROID_ID (hex) as the UID
    		try {
    	    	// Parses ANDROID_ID as hex; longValue keeps only the low 64 bits. A null or
    	    	// non-hex string throws, and the catch leaves uid at 0 so the fallback runs.
    	    	uid = new BigInteger(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),16).longValue();
    		} catch (Throwable e) {
    			e.printStackTrace();
    		}
    		if (uid==0) {
    			Log.e("CraigsRace", "Unable to get UID from handset --> Creating one");
    			Random rand = new Random();
    			// Fallback mixes the clock with a random offset: nextInt()%15 lies from -14 to 14,
    			// so a time of 1000000 gives an id between 999986 and 1000014.
    			uid = System.currentTimeMillis() + rand.nextInt()%15;
    		}
    		
    		// Persisting makes later calls skip the derivation, even when the fallback produced
    		// the id.
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putLong(UNIQUE_ID, uid);
    		editor.commit();
		}
		
		return uid;
	}
    
    public static String getPlayerName(SharedPreferences settings) {
    	// Each getter reads one key and supplies the default the screen shows when the key is
    	// unset.
    	return settings.getString(PreferencesActivity.PLAYER_NAME, "");
    }
    
    public static float getZoomLevel(SharedPreferences settings) {
    	// An unset zoom reads as 1, so the 1x radio button is checked on first use.
    	return settings.getFloat(PreferencesActivity.ZOOM_LEVEL, ZOOM_X1);
    }
    public static boolean getVibrate(SharedPreferences settings) {
    	return settings.getBoolean(PreferencesActivity.VIBRATE_ON, true);
    }
    public static boolean getUseOpenGL(Context context) {
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	return getUseOpenGL(settings);
    }
    public static boolean getUseOpenGL(SharedPreferences settings) {
    	return settings.getBoolean(PreferencesActivity.USE_OPENGL, true);
    }
    public static boolean getShowControls(SharedPreferences settings) {
    	return settings.getBoolean(PreferencesActivity.SHOW_CONTROLS, false);
    }
    public static boolean getUseSound(SharedPreferences settings) {
    	// Reads USE_SOUND, defaulting to off; the screen has no control that writes this key.
    	return settings.getBoolean(PreferencesActivity.USE_SOUND,false);
    }
    public static boolean getUseMusic(SharedPreferences settings) {
    	// Music counts as on only when sound is on and the music volume exceeds 15; the default 70
    	// passes, while a saved 15 turns music off.
    	return (getUseSound(settings) && (getMusicVolume(settings)>15));
    }
    public static int getSoundVolume(SharedPreferences settings) {
    	return settings.getInt(PreferencesActivity.SOUND_VOLUME, SOUND_VOLUME_DEFAULT);
    }
    public static int getMusicVolume(SharedPreferences settings) {
    	return settings.getInt(PreferencesActivity.MUSIC_VOLUME, MUSIC_VOLUME_DEFAULT);
    }
    /**
     * Alternates between tracks 0 and 1 across calls and persists the choice: stored 0 returns 1,
     * and stored 1 goes to 2 and wraps to 0. An unset key reads as 0, so the first call returns 1.
     */
    public static int getNextBackgroundMusicTrack(Context context) {
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	int musicTrackNum = settings.getInt(PreferencesActivity.MUSIC_TRACK, 0);
    	musicTrackNum++;
    	if (musicTrackNum>1) {
    		musicTrackNum=0;
    	}
    	
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putInt(PreferencesActivity.MUSIC_TRACK, musicTrackNum);
    	// Commit the edits!
    	editor.commit();
    	
    	return musicTrackNum;
    }
}
