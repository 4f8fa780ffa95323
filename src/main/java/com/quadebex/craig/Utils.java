/*
 * Turns the track number stored by TrackSelectActivity into the race number that ScoreMgr calls
 * take, choosing the tilt or keys variant from ControlsActivity's current setting.
 */
package com.quadebex.craig;

import android.content.Context;
import android.util.Log;

import com.quadebex.craig.common.ReplayData;

public class Utils
{
	public static int getRaceNum(Context context)
	{
		// Stays 0 when the stored track matches no case; that error is only logged, and 0 is
		// returned.
		int race = 0;
		
		// Each branch rereads the preference. For example, TRACK_F1_Q3 with tilt on returns
		// RACE_NUM_F1_Q3_TILT, and with tilt off returns RACE_NUM_F1_Q3_KEYS.
		if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_USA_AUS_SWD)
			race = ControlsActivity.getUseTiltSensor(context)? ReplayData.RACE_NUM_FREE_TRACKS_TILT : ReplayData.RACE_NUM_FREE_TRACKS_KEYS;
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_PRO_CHALLENGE)
			race = ControlsActivity.getUseTiltSensor(context)? ReplayData.RACE_NUM_PRO_CHALLENGE_TILT : ReplayData.RACE_NUM_PRO_CHALLENGE_KEYS;		
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_F1_Q1)
			race = ControlsActivity.getUseTiltSensor(context)? ReplayData.RACE_NUM_F1_Q1_TILT : ReplayData.RACE_NUM_F1_Q1_KEYS;		
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_F1_Q2)
			race = ControlsActivity.getUseTiltSensor(context)? ReplayData.RACE_NUM_F1_Q2_TILT : ReplayData.RACE_NUM_F1_Q2_KEYS;		
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_F1_Q3)
			race = ControlsActivity.getUseTiltSensor(context)? ReplayData.RACE_NUM_F1_Q3_TILT : ReplayData.RACE_NUM_F1_Q3_KEYS;		
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_F1_Q4)
			race = ControlsActivity.getUseTiltSensor(context)? ReplayData.RACE_NUM_F1_Q4_TILT : ReplayData.RACE_NUM_F1_Q4_KEYS;	
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_NURBURGRING)
			race = ControlsActivity.getUseTiltSensor(context)? ReplayData.RACE_NUM_NURBURGRING_TILT : ReplayData.RACE_NUM_NURBURGRING_KEYS;	
		else
		{
			Log.e("Data Error", "Unknown type of race");
		}

		return (race);
	}
}
