package com.quadebex.craig;

import android.content.Context;
import android.util.Log;

public class Utils
{
	/**
	 * Maps the saved track to its race number, using the odd number of each pair when tilt is on.
	 * For example, F1 Q3 with tilt gives 11. Unknown tracks are logged and give race 0.
	 */
	public static int getRaceNum(Context context)
	{
		int race = 0;
		
		if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_USA_AUS_SWD)
			race = ControlsActivity.getUseTiltSensor(context)? 1 : 0;
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_PRO_CHALLENGE)
			race = ControlsActivity.getUseTiltSensor(context)? 15 : 14;		
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_F1_Q1)
			race = ControlsActivity.getUseTiltSensor(context)? 7 : 6;		
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_F1_Q2)
			race = ControlsActivity.getUseTiltSensor(context)? 9 : 8;		
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_F1_Q3)
			race = ControlsActivity.getUseTiltSensor(context)? 11 : 10;		
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_F1_Q4)
			race = ControlsActivity.getUseTiltSensor(context)? 13 : 12;	
		else if (TrackSelectActivity.getTrackSelected(context) == TrackSelectActivity.TRACK_NURBURGRING)
			race = ControlsActivity.getUseTiltSensor(context)? 5 : 4;	
		else
		{
			Log.e("Data Error", "Unknown type of race");
		}

		return (race);
	}
}
