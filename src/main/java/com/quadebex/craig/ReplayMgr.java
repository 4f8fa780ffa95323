/*
 * Saves and loads replay data per race number as serialized Java objects in the app's private file
 * storage. The player's own replay and the opponents' replays go in separate files named by a
 * prefix plus the race number, so race 5 uses "replayTargetData5" and "opponentsData5". Both
 * loaders return null when the file is missing, holds an object of another type, or fails to read;
 * they print errors rather than throw them. Saving one's own replay passes IOException to the
 * caller, while saving opponents swallows every failure and goes through a shared lock.
 */
package com.quadebex.craig;

import android.content.Context;

import com.quadebex.craig.common.ReplayData;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class ReplayMgr {

   /**
    * Only saveLoadedReplaysOnPhone synchronizes on this lock, so concurrent opponent saves run one
    * after another; loads and own-replay saves never take it.
    */
   private static Object saveOnPhoneLock = new Object();
   
   private ReplayMgr() {}

   private static final String REPLAY_TARGET_DATA_FILE = "replayTargetData";
   private static final String OPPONENTS_DATA_FILE = "opponentsData";
   
   /**
	 * 
	 * Read any stored replay data from permanent phone memory
	 * 
	 * @param Context
	 * @return ReplayData
	 * 
	 * 
	 */
	public static ReplayData loadOurReplayDataFromPhoneMemory(int raceNum, Context context) {
		ReplayData replayDataObj = null;
		
		// Checking existence first lets a missing file return null directly instead of going
		// through the exception path.
		File replayFile = context.getFileStreamPath(REPLAY_TARGET_DATA_FILE+raceNum);
		
		if (replayFile.exists()) {
		
		   FileInputStream fis = null;
		   try {
			   fis = context.openFileInput(REPLAY_TARGET_DATA_FILE+raceNum);
			   ObjectInputStream ois = new ObjectInputStream(fis);
		
			   // Any serialized object can come back here; the instanceof check below turns a
			   // different type into a null result.
			   Object objReplay = ois.readObject();
		
			   if (objReplay instanceof ReplayData) {
				   replayDataObj = (ReplayData)objReplay;
				   ois.close();
				   fis.close();
			   } else {
				   replayDataObj = null;
			   }
		
		   } catch (FileNotFoundException e) {
			   e.printStackTrace();
		   } catch (StreamCorruptedException e) {
			   e.printStackTrace();
		   } catch (IOException e) {
			   e.printStackTrace();
		   } catch (ClassNotFoundException e) {
			   e.printStackTrace();
		   } finally {
			   // Runs on every path, so the input stream is closed even when opening the object
			   // stream or reading throws.
			   closeQuietly(fis);
		   }
		}

		return replayDataObj;
	}
	
	/**
	 * 
	 * Write replayData out to permanent phone memory
	 * 
	 * @param replayData
	 * 
	 */
	
	public static void saveOurReplayDataToPhoneMemory(int raceNum, Context context, ReplayData replayData) throws IOException {
		// With MODE_PRIVATE, opening the file truncates any earlier content, so each save replaces
		// the previous replay for that race; if opening fails, the exception escapes before the
		// try.
		FileOutputStream fos = context.openFileOutput(REPLAY_TARGET_DATA_FILE+raceNum, Context.MODE_PRIVATE);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(replayData);
			oos.close();
		} finally {
			// Closing the object stream already closes fos; this close covers the case where
			// creating or writing the object stream throws first.
			fos.close();
		}
	}
	
	public static void deleteOurReplayDataFromPhoneMemory(int raceNum, Context context) {
		File replayFile = context.getFileStreamPath(REPLAY_TARGET_DATA_FILE+raceNum);
		
		if (replayFile.exists()) {
			// The boolean result of delete is ignored, so a failed delete goes unreported.
			replayFile.delete();
	   }
	}

	public static void deleteOpponentReplayDataFromPhoneMemory(int raceNum, Context context) {
		File replayOpponentFile = context.getFileStreamPath(OPPONENTS_DATA_FILE + raceNum);
		
		if (replayOpponentFile.exists()) {
			replayOpponentFile.delete();
	   }
	}
	
	/**
	 * The opponents' file is always removed; the player's own file goes only when
	 * onlyDeleteOpponents is false.
	 */
	private static void deleteReplay(Context context, int raceNum, boolean onlyDeleteOpponents) {
		deleteOpponentReplayDataFromPhoneMemory(raceNum, context);
		if (!onlyDeleteOpponents) {
			deleteOurReplayDataFromPhoneMemory(raceNum, context);
		}
	}
	
	/**
	 * Covers only the fourteen race-number constants listed below; files stored under any other
	 * race number stay on disk.
	 */
	public static void deleteAllReplays(Context context, boolean onlyDeleteOpponents) {
		deleteReplay(context, ReplayData.RACE_NUM_FREE_TRACKS_KEYS, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_FREE_TRACKS_TILT, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_NURBURGRING_KEYS, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_NURBURGRING_TILT, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_F1_Q1_KEYS, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_F1_Q1_TILT, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_F1_Q2_KEYS, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_F1_Q2_TILT, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_F1_Q3_KEYS, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_F1_Q3_TILT, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_F1_Q4_KEYS, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_F1_Q4_TILT, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_PRO_CHALLENGE_KEYS, onlyDeleteOpponents);
		deleteReplay(context, ReplayData.RACE_NUM_PRO_CHALLENGE_TILT, onlyDeleteOpponents);
	}
	
	public static boolean isOurReplayDataExisitsOnPhoneMemory(Context context) {
		// The race number comes from Utils.getRaceNum for this context rather than from a
		// parameter.
		int raceNum = Utils.getRaceNum(context);
		File replayFile = context.getFileStreamPath(REPLAY_TARGET_DATA_FILE + raceNum);
		return (replayFile.exists());
	}

	public static void saveLoadedReplaysOnPhone(int raceNum, Context context, final ReplayDataOpponents opponentsReplayData) {
		
		synchronized (saveOnPhoneLock) {
		
			FileOutputStream fos = null;
			try {
			   fos = context.openFileOutput(OPPONENTS_DATA_FILE + raceNum, Context.MODE_PRIVATE);
			   ObjectOutputStream oos = new ObjectOutputStream(fos);
			   oos.writeObject(opponentsReplayData);
			   oos.close();
		   } catch (Throwable e) {
			   e.printStackTrace();
		   } finally {
			   closeQuietly(fos);
		   }
		}
	}
	
	public static ReplayDataOpponents loadOpponentsFromPhone(int raceNum, Context context)
	{
		ReplayDataOpponents opponents = null;
		
		File opponentReplayFile = context.getFileStreamPath(OPPONENTS_DATA_FILE + raceNum);
		
		if (opponentReplayFile.exists()) {
		
			FileInputStream fis = null;
			try {
				
				// Opens the File resolved above directly, which is the same private file
				// openFileInput would open by name.
				fis = new FileInputStream(opponentReplayFile);
				   
				ObjectInputStream ois = new ObjectInputStream(fis);
				

			   Object objReplay = ois.readObject();
			   
			   if (objReplay instanceof ReplayDataOpponents) {
			      opponents = (ReplayDataOpponents)objReplay;
			      ois.close();
	              fis.close();
			   } 
	                
			} catch (Throwable e) {
			   e.printStackTrace();
			   opponents = null;
			} finally {
			   closeQuietly(fis);
			}
		}
		return opponents;
	}
	
	/**
	 * Accepts null because opening may fail before the stream variable is assigned; close errors
	 * are printed, not thrown.
	 */
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
