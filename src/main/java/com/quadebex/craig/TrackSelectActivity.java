/*
 * Presents a tiered track menu as a list: the intent's DISPLAY_LEVEL extra picks which rows
 * getItems builds, and each row's track number tells onListItemClick what a tap does. The four
 * sub-menu numbers open another copy of this activity at a deeper level. The head-to-head row
 * opens an external view intent, and TRACK_LOCKED rows only explain why they are locked.
 * Non-negative numbers are stored in shared preferences as the chosen track. Results under each
 * row come from ScoreMgr for the race number of the current tilt or keys control mode. Once a
 * track is picked, every nested copy finishes in turn through onActivityResult, returning a
 * refresh code to the caller.
 */
package com.quadebex.craig;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quadebex.craig.common.ReplayData;

public class TrackSelectActivity  extends ListActivity 
{
	/**
	 * Preference key for the chosen track number, written on selection and read back by
	 * getTrackSelected.
	 */
	public static final String TRACK_NUM = "trackNumSelected";
	public static final String DISPLAY_LEVEL = "DisplayLevel";
	
	/**
	 * Selectable track numbers; these are the values stored under TRACK_NUM and mapped to race
	 * numbers by Utils.getRaceNum.
	 */
	public static final int TRACK_USA_AUS_SWD = 0;
	public static final int TRACK_F1_Q1 = 1;
	public static final int TRACK_F1_Q2 = 2;
	public static final int TRACK_F1_Q3 = 3;
	public static final int TRACK_F1_Q4 = 4;
	public static final int TRACK_NURBURGRING = 5;
	public static final int TRACK_PRO_CHALLENGE = 6;

	/**
	 * Values for the DISPLAY_LEVEL extra; each selects one branch of getItems, and an absent extra
	 * means the root level.
	 */
	public static final int DISPLAY_ROOT_LEVEL 			= 0;
	public static final int DISPLAY_SHORT_RACES_LEVEL 	= 1;
	public static final int DISPLAY_F1_LEVEL 			= 2;
	public static final int DISPLAY_PINK_SLIP_LEVEL 	= 3;
	public static final int DISPLAY_ENDURANCE_LEVEL		= 4;
	
	/**
	 * Negative row ids mark menu entries rather than tracks, so they never collide with a stored
	 * track number.
	 */
	private static final int TRACK_SUB_ACTIVITY_SHORT_RACES 		= -1;
	private static final int TRACK_SUB_ACTIVITY_PINK_SLIPS  		= -2;
	private static final int TRACK_SUB_ACTIVITY_F1_TRACKS  			= -3;
	private static final int TRACK_SUB_ACTIVITY_ENDURANCE_TRACKS 	= -4;
	private static final int TRACK_SUB_ACTIVITY_HEAD_TO_HEAD_RACING	= -5;
	
	/**
	 * Row id for a track whose unlock condition is unmet; tapping it shows a dialog instead of
	 * selecting it.
	 */
	private static final int TRACK_LOCKED = -6;
	
	/**
	 * Floor for unlock thresholds: a computed requiredPos below this is raised to it, and a
	 * threshold equal to it switches the locked message to the generic finish-the-previous-race
	 * text.
	 */
	private static final int REQUIRED_POS_LIMIT = 4;
	
	private ItemsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.track_select);

		// Rows are built only here, so the list is not rebuilt while this screen stays open.
		adapter = new ItemsAdapter(this, R.layout.track_select_item, getItems());
		setListAdapter(adapter);
	}
	
	private String getResult(int raceNum)
	{
		// A -1 from either call is treated as no stored result for this race.
		int numPlayers = ScoreMgr.getNumPlayers(raceNum, this);
		int ourPos = ScoreMgr.getPlayerPosition(raceNum, this);
		
		if (numPlayers == -1 || ourPos == -1)
			return "Never raced";
		
		// For example, position 2 with 8 players gives the race-position string for 2 followed by
		// " (8 players)".
		return (MenuActivity.getRacePosStr(ourPos).append(" (" + numPlayers + " players)").toString());
	}

	private String getFormula1Result()
	{
		// Averages our position over the four qualifiers of the active control mode, counting only
		// positions above -1. For example, positions 3 and 6 give 9 / 2 = 4 with integer division.
		// The player count shown is taken from Q1 alone.
		int totalPos = 0;
		int totalNum = 0;
		int numPlayers;
		if (ControlsActivity.getUseTiltSensor(this))
		{
			numPlayers = ScoreMgr.getNumPlayers(ReplayData.RACE_NUM_F1_Q1_TILT, this);
			
			int ourPos = ScoreMgr.getPlayerPosition(ReplayData.RACE_NUM_F1_Q1_TILT, this);
			if (ourPos > -1)
			{
				totalPos += ourPos;
				totalNum++;
			}
	
			ourPos = ScoreMgr.getPlayerPosition(ReplayData.RACE_NUM_F1_Q2_TILT, this);
			if (ourPos > -1)
			{
				totalPos += ourPos;
				totalNum++;
			}		
	
			ourPos = ScoreMgr.getPlayerPosition(ReplayData.RACE_NUM_F1_Q3_TILT, this);
			if (ourPos > -1)
			{
				totalPos += ourPos;
				totalNum++;
			}		
			
			ourPos = ScoreMgr.getPlayerPosition(ReplayData.RACE_NUM_F1_Q4_TILT, this);
			if (ourPos > -1)
			{
				totalPos += ourPos;
				totalNum++;
			}					
		}
		else
		{
			numPlayers = ScoreMgr.getNumPlayers(ReplayData.RACE_NUM_F1_Q1_KEYS, this);
			
			int ourPos = ScoreMgr.getPlayerPosition(ReplayData.RACE_NUM_F1_Q1_KEYS, this);
			if (ourPos > -1)
			{
				totalPos += ourPos;
				totalNum++;
			}
	
			ourPos = ScoreMgr.getPlayerPosition(ReplayData.RACE_NUM_F1_Q2_KEYS, this);
			if (ourPos > -1)
			{
				totalPos += ourPos;
				totalNum++;
			}		
	
			ourPos = ScoreMgr.getPlayerPosition(ReplayData.RACE_NUM_F1_Q3_KEYS, this);
			if (ourPos > -1)
			{
				totalPos += ourPos;
				totalNum++;
			}		
			
			ourPos = ScoreMgr.getPlayerPosition(ReplayData.RACE_NUM_F1_Q4_KEYS, this);
			if (ourPos > -1)
			{
				totalPos += ourPos;
				totalNum++;
			}	
		}
		
		// No qualifier has a position, so the division below would be by zero.
		if (totalNum == 0)
			return "Never raced";
		
		return (MenuActivity.getRacePosStr(totalPos / totalNum).append(" (" + numPlayers + " players)").toString());
	}
	
	/**
	 * Decoded on first use and kept for the life of the process, shared by every instance of this
	 * activity.
	 */
	private static Bitmap bitmapPadlock = null;
	
	private Bitmap overlayPadlockImage(Bitmap image)
	{
		if (bitmapPadlock == null)
			bitmapPadlock = BitmapFactory.decodeResource(getResources(), R.drawable.padlock);

		// Draws onto a new ARGB bitmap so the decoded track image is not drawn on, then centres
		// the padlock. A 100x80 image with a 32x32 padlock puts it at (34, 24).
		Bitmap bmOverlay = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(image, 0, 0, null);
		canvas.drawBitmap(bitmapPadlock, image.getWidth()/2 - bitmapPadlock.getWidth()/2, image.getHeight()/2 - bitmapPadlock.getHeight()/2, null);
		
		return bmOverlay;
	}
	
	/**
	 * Builds an F1 row that is locked unless ourPos, the previous qualifier's position, is not
	 * greater than requiredPos. An ourPos of -1 means that qualifier has no result and always
	 * locks.
	 */
	private Item createItem(int trackNum, int raceNum, int imageResNum, int nameResNum, int descResNum, int ourPos, int requiredPos)
	{
		Bitmap image = BitmapFactory.decodeResource(getResources(), imageResNum);
		if (ourPos == -1 || ourPos > requiredPos)
		{
			image = overlayPadlockImage(image);
			// A threshold at the floor gives the generic message; any higher threshold names the
			// position to reach.
			if (requiredPos == REQUIRED_POS_LIMIT)
				return new Item(TRACK_LOCKED, image, getText(R.string.lblLOCKED).toString(), "", getText(R.string.lblFinishPreviousRaceToUnlock).toString());
			else
				return new Item(TRACK_LOCKED, image, getText(R.string.lblLOCKED).toString(), "", new StringBuilder(getText(R.string.lblFinishHigherThenStart).toString()).append(" ").append(MenuActivity.getRacePosStr(requiredPos)).append(" ").append(getText(R.string.lblFinishHigherThenEnd).toString()).toString());
		}
		// Unlocked rows show this race's own result, not the gating race's.
		return new Item(trackNum, image, getText(nameResNum).toString(), getText(descResNum).toString(), getResult(raceNum));
	}
	
	private Item[] getItems() 
	{
		Item[] items = {};
		
		// A missing extra defaults to the root menu; an unknown level leaves the array empty and
		// the list blank.
		int displayLevel = getIntent().getIntExtra(DISPLAY_LEVEL, DISPLAY_ROOT_LEVEL);
		
		if (displayLevel == DISPLAY_ROOT_LEVEL)
		{
			items = new Item[4];
			
			// Of the root rows, only the F1 row shows a result, the averaged one from
			// getFormula1Result.
			items[0] = new Item(TRACK_SUB_ACTIVITY_SHORT_RACES	  , BitmapFactory.decodeResource(getResources(), R.drawable.stopwatch), getText(R.string.lblTrackShortRacesTitle).toString(), getText(R.string.lblTrackShortRacesDesc).toString(), "");
			items[1] = new Item(TRACK_SUB_ACTIVITY_PINK_SLIPS     , BitmapFactory.decodeResource(getResources(), R.drawable.pink_slips), getText(R.string.lblTrackPinkSlipsTitle).toString(), getText(R.string.lblTrackPinkSlipsDesc).toString(), "");
			items[2] = new Item(TRACK_SUB_ACTIVITY_F1_TRACKS      , BitmapFactory.decodeResource(getResources(), R.drawable.f1_logo), getText(R.string.lblTrackFormula1Title).toString(), getText(R.string.lblTrackFormula1Desc).toString(), getFormula1Result());
			items[3] = new Item(TRACK_SUB_ACTIVITY_ENDURANCE_TRACKS, BitmapFactory.decodeResource(getResources(), R.drawable.digital_clock), getText(R.string.lblTrackEnduranceTitle).toString(), getText(R.string.lblTrackEnduranceDesc).toString(), "");
		}
		else if (displayLevel == DISPLAY_SHORT_RACES_LEVEL)
		{
			items = new Item[2];
			
			items[0] = new Item(TRACK_USA_AUS_SWD, BitmapFactory.decodeResource(getResources(), R.drawable.usa_aus_swd_flags), getText(R.string.lblTrack0Title).toString(), getText(R.string.lblTrack0Desc).toString(), getResult(ControlsActivity.getUseTiltSensor(this)? ReplayData.RACE_NUM_FREE_TRACKS_TILT : ReplayData.RACE_NUM_FREE_TRACKS_KEYS));
			items[1] = new Item(TRACK_PRO_CHALLENGE, BitmapFactory.decodeResource(getResources(), R.drawable.pro_challenge), getText(R.string.lblTrackProChallengeTitle).toString(), getText(R.string.lblTrackProChallengeDesc).toString(), getResult(ControlsActivity.getUseTiltSensor(this)? ReplayData.RACE_NUM_PRO_CHALLENGE_TILT : ReplayData.RACE_NUM_PRO_CHALLENGE_KEYS));
		}
		else if (displayLevel == DISPLAY_PINK_SLIP_LEVEL)
		{
			items = new Item[1];
			
			// Here the description column holds the fixed CLICK HERE text, and the description
			// string goes in the result column.
			items[0] = new Item(TRACK_SUB_ACTIVITY_HEAD_TO_HEAD_RACING, BitmapFactory.decodeResource(getResources(), R.drawable.head_to_head_racing), getText(R.string.lblTrackHeadToHeadRacingTitle).toString(), "CLICK HERE", getText(R.string.lblTrackHeadToHeadRacingDesc).toString());
		}
		else if (displayLevel == DISPLAY_F1_LEVEL)
		{
			items = new Item[4];
			int raceNum;
			int requiredPos;
			int ourPos;
			
			// Q1 is never locked; each later qualifier is gated on the one before it.
			items[0] = new Item(TRACK_F1_Q1, BitmapFactory.decodeResource(getResources(), R.drawable.track_f1_q1), getText(R.string.lblTrackFormula1Q1Title).toString(), getText(R.string.lblTrackFormula1Q1Desc).toString(), getResult(ControlsActivity.getUseTiltSensor(this)? ReplayData.RACE_NUM_F1_Q1_TILT : ReplayData.RACE_NUM_F1_Q1_KEYS));

			raceNum = ControlsActivity.getUseTiltSensor(this)? ReplayData.RACE_NUM_F1_Q1_TILT : ReplayData.RACE_NUM_F1_Q1_KEYS;
			// The Q2 threshold is one less than Q1's player count, never below 4. With 12 players
			// it is 11; with no stored count, -1 - 1 = -2, which becomes 4.
			requiredPos = Math.max(REQUIRED_POS_LIMIT, ScoreMgr.getNumPlayers(raceNum, this) - 1);
			ourPos = ScoreMgr.getPlayerPosition(raceNum, this);
			// raceNum advances only after Q1's data is read, because createItem shows the new
			// race's result while the gate uses the previous race.
			raceNum = ControlsActivity.getUseTiltSensor(this)? ReplayData.RACE_NUM_F1_Q2_TILT : ReplayData.RACE_NUM_F1_Q2_KEYS;
			items[1] = createItem(TRACK_F1_Q2, raceNum, R.drawable.track_f1_q2, R.string.lblTrackFormula1Q2Title, R.string.lblTrackFormula1Q2Desc, ourPos, requiredPos);
			
			// Q3 needs a place within two thirds of Q2's field: 12 players give 12 * 2 / 3 = 8.
			requiredPos = Math.max(REQUIRED_POS_LIMIT, ScoreMgr.getNumPlayers(raceNum, this) * 2 / 3);
			ourPos = ScoreMgr.getPlayerPosition(raceNum, this);
			raceNum = ControlsActivity.getUseTiltSensor(this)? ReplayData.RACE_NUM_F1_Q3_TILT : ReplayData.RACE_NUM_F1_Q3_KEYS;
			items[2] = createItem(TRACK_F1_Q3, raceNum, R.drawable.track_f1_q3, R.string.lblTrackFormula1Q3Title, R.string.lblTrackFormula1Q3Desc, ourPos, requiredPos);

			// Q4 needs a place within half of Q3's field: 12 players give 6, while 7 players give
			// 3, raised to 4.
			requiredPos = Math.max(REQUIRED_POS_LIMIT, ScoreMgr.getNumPlayers(raceNum, this) / 2);
			ourPos = ScoreMgr.getPlayerPosition(raceNum, this);
			raceNum = ControlsActivity.getUseTiltSensor(this)? ReplayData.RACE_NUM_F1_Q4_TILT : ReplayData.RACE_NUM_F1_Q4_KEYS;
			items[3] = createItem(TRACK_F1_Q4, raceNum, R.drawable.track_f1_q4, R.string.lblTrackFormula1Q4Title, R.string.lblTrackFormula1Q4Desc, ourPos, requiredPos);
		}
		else if (displayLevel == DISPLAY_ENDURANCE_LEVEL)
		{
			items = new Item[1];
			
			items[0] = new Item(TRACK_NURBURGRING, BitmapFactory.decodeResource(getResources(), R.drawable.track_nurburgring), getText(R.string.lblTrackNurburgringTitle).toString(), getText(R.string.lblTrackNurburgringDesc).toString(), getResult(ControlsActivity.getUseTiltSensor(this)? ReplayData.RACE_NUM_NURBURGRING_TILT : ReplayData.RACE_NUM_NURBURGRING_KEYS));
		}
		
		return items;
	}
	
	/**
	 * Row data; trackNum also selects the action taken in onListItemClick.
	 */
	private class Item 
	{
		int trackNum;
		Bitmap trackIcon;
		String trackName;
		String trackDesc;
		String trackResult;
		
		public Item(int trackNum, Bitmap trackIcon, String trackName, String trackDesc, String trackResult) 
		{
			this.trackNum = trackNum;
			this.trackIcon = trackIcon;
			this.trackName = trackName;
			this.trackDesc = trackDesc;
			this.trackResult = trackResult;
		}
	}
	
	private class ItemsAdapter extends ArrayAdapter<Item> 
	{
		/**
		 * Kept alongside the superclass copy so getView can index rows directly.
		 */
		private Item[] items;

		public ItemsAdapter(Context context, int textViewResourceId, Item[] items) 
		{
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Reuses the recycled row when the list offers one; otherwise it inflates a fresh row
			// without attaching it to parent.
			View v = convertView;
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.track_select_item, null);
			}

			Item item = items[position];
			if (item != null) 
			{
				((ImageView)v.findViewById(R.id.imageViewTrack)).setImageBitmap(item.trackIcon);
				((TextView)v.findViewById(R.id.textViewTrackName)).setText(item.trackName);
				((TextView)v.findViewById(R.id.textViewTrackDesc)).setText(item.trackDesc);
				((TextView)v.findViewById(R.id.textViewResult)).setText(item.trackResult);
			}

			return v;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// getItem returns the Item instances built by getItems, so trackNum identifies the row's
		// action.
		Item item = adapter.getItem(position);
		
		if (item.trackNum == TRACK_LOCKED)
		{
			new AlertDialog.Builder(this).setTitle(item.trackName).setMessage(item.trackResult).setPositiveButton("OK", null).show();
		}
		else if (item.trackNum == TRACK_SUB_ACTIVITY_F1_TRACKS)
		{
			Intent myIntent = new Intent(this, TrackSelectActivity.class);
			myIntent.putExtra(DISPLAY_LEVEL, DISPLAY_F1_LEVEL);
			// Started for a result so that a track chosen deeper in the menu closes this level
			// too, via onActivityResult.
			startActivityForResult(myIntent, 0);
		}	
		else if (item.trackNum == TRACK_SUB_ACTIVITY_SHORT_RACES)
		{
			Intent myIntent = new Intent(this, TrackSelectActivity.class);
			myIntent.putExtra(DISPLAY_LEVEL, DISPLAY_SHORT_RACES_LEVEL);
			startActivityForResult(myIntent, 0);
		}	
		else if (item.trackNum == TRACK_SUB_ACTIVITY_PINK_SLIPS)
		{
			Intent myIntent = new Intent(this, TrackSelectActivity.class);
			myIntent.putExtra(DISPLAY_LEVEL, DISPLAY_PINK_SLIP_LEVEL);
			startActivityForResult(myIntent, 0);
		}	
		else if (item.trackNum == TRACK_SUB_ACTIVITY_ENDURANCE_TRACKS)
		{
			Intent myIntent = new Intent(this, TrackSelectActivity.class);
			myIntent.putExtra(DISPLAY_LEVEL, DISPLAY_ENDURANCE_LEVEL);
			startActivityForResult(myIntent, 0);
		}	
		else if (item.trackNum == TRACK_SUB_ACTIVITY_HEAD_TO_HEAD_RACING)
		{
			// This row leaves the app: it asks the system to view a market search URI rather than
			// opening a menu.
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.craigsrace.headtoheadracing"));
			startActivity(webIntent);
		}	
		else
		{
			//Save the selected track.
			SharedPreferences settings = getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putInt(TRACK_NUM, item.trackNum);
		    // commit writes synchronously, so the value is stored before the caller refreshes on
		    // the returned result.
		    editor.commit();

			setResult(StartScreenActivity.RETURN_CODE_REQUEST_REFRESH);//Pass back parameters
			finish();//finish the activity and return.
		}
	}
	
	public static int getTrackSelected(Context context)
	{
	    SharedPreferences settings = context.getSharedPreferences("craigsRacePrefs", MODE_PRIVATE);
	    // Defaults to TRACK_USA_AUS_SWD when no track has been stored yet.
	    return (settings.getInt(TRACK_NUM, TRACK_USA_AUS_SWD));
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Backing out of a child menu keeps this level open. Any other result means a track was
	    // chosen below, so this level passes the refresh code up and closes, collapsing the whole
	    // chain.
	    if (resultCode == RESULT_CANCELED)//Back pressed
	    {
	    }
		else
		{
			setResult(StartScreenActivity.RETURN_CODE_REQUEST_REFRESH);//Pass back parameters
			finish();//finish the activity and return.
		}
	}
}
