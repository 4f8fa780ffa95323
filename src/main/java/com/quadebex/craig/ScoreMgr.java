/*
 * Stores per-race player counts and finishing positions in a private shared-preferences file, plus
 * a one-time refresh flag. Keys are a name plus the race number, so race 3's count lives under
 * "numPlayersForRace3". Each setter writes with commit, which saves synchronously before
 * returning.
 */
package com.quadebex.craig;

import android.content.Context;
import android.content.SharedPreferences;

public class ScoreMgr {

   private ScoreMgr()
   {
   }

   private static final String SCORES_PREFS_NAME = "craigsRaceScores";
   private static final String NUM_PLAYERS_FOR_RACE = "numPlayersForRace";
   private static final String PLAYER_POSITION_FOR_RACE = "playerPositionForRace";
   private static final String REQUEST_OPPONENT_REFRESH = "refreshForVersion2.0.2";
   
   public static void saveNumPlayers(int raceNum, int numPlayers, Context context)
   {
      SharedPreferences settings = context.getSharedPreferences(SCORES_PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putInt(NUM_PLAYERS_FOR_RACE + raceNum, numPlayers);
      
      editor.commit();
   }
   
   public static int getNumPlayers(int raceNum, Context context)
   {
      SharedPreferences settings = context.getSharedPreferences(SCORES_PREFS_NAME, Context.MODE_PRIVATE);
      // Returns -1 when no count has been saved for this race.
      return settings.getInt(NUM_PLAYERS_FOR_RACE + raceNum, -1);
   }

   public static void savePlayerPosition(int raceNum, int playerPosition, Context context)
   {
      SharedPreferences settings = context.getSharedPreferences(SCORES_PREFS_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putInt(PLAYER_POSITION_FOR_RACE + raceNum, playerPosition);
      
      editor.commit();
   }
   public static int getPlayerPosition(int raceNum, Context context)
   {
      SharedPreferences settings = context.getSharedPreferences(SCORES_PREFS_NAME, Context.MODE_PRIVATE);
      // Returns -1 when no position has been saved for this race.
      return settings.getInt(PLAYER_POSITION_FOR_RACE + raceNum, -1);
   }
   
   /**
    * The flag defaults to true, so the first call returns true and stores false; every later call
    * returns false until the preferences are cleared.
    */
   public static boolean requestOpponentRefresh(Context context) {
	   SharedPreferences settings = context.getSharedPreferences(SCORES_PREFS_NAME, Context.MODE_PRIVATE);
	   boolean result = settings.getBoolean(REQUEST_OPPONENT_REFRESH, true);
	   if (result) {
		      SharedPreferences.Editor editor = settings.edit();
		      editor.putBoolean(REQUEST_OPPONENT_REFRESH, false);
		      editor.commit();
	   }
	   return result;
   }
}
