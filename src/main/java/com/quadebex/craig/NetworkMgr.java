/*
 * Talks to the game's web server over HTTP for three jobs: downloading up to three opponent
 * replays for a race, uploading the player's own replay, and fetching a plain text message for a
 * version string. Replay exchanges use Java object serialization in application/octet-stream
 * bodies. Downloads are serialized on lockLoad, and a caller that arrives while one is running
 * waits for it and then reads opponents from the phone instead. Uploads copy the replay, run on a
 * background thread and are serialized on lockSave, and isSaving lets the dialog variant block
 * until that thread ends.
 */
package com.quadebex.craig;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quadebex.craig.common.ReplayData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class NetworkMgr {
	
	public static final String PARAM_RACE_NUM = "Race";
	public static final String PARAM_POINTS = "Points";
	
	public static final String WEB_VERSION_HTML_PAGE = "CheckVersion.html";
	public static final String WEB_REPLAY_HTML = "ReplaysServlet.html";
	public static final String WEB_CRON_CLEANUP_HTML_PAGE = "cronDataCleanup.html";
	public static final String WEB_OUR_SCORES = "http://racegame.example/highscores.html?";
	public static final String WEB_TOP_SCORES = "http://racegame.example/highscores.html?TopScores&";
	public static final String WEB_TOP_COUNTRIES = "http://racegame.example/highscores.html?TopCountries&";
	
	private static final String HOST_NAME = "racegame.example";
	private static final String WEB_SERVER_BASE = "http://"+HOST_NAME+"/AndroidComms/";
	
	public static final String WEB_VERSION_HTML_FULL = WEB_SERVER_BASE+WEB_VERSION_HTML_PAGE;
	/**
	 * Ends with '?' so the query can be appended directly; race 3 with 1200 points gives
	 * WEB_REPLAY followed by Race=3&Points=1200.
	 */
	public static final String WEB_REPLAY = WEB_SERVER_BASE+WEB_REPLAY_HTML+"?";
	private static final String WEB_SERVER_SAVE = WEB_SERVER_BASE+"save.html";
	
	/**
	 * Monitors that allow one download and one upload at a time; they are separate objects, so a
	 * save never waits for a load.
	 */
	private static Object lockSave = new Object();
	private static Object lockLoad = new Object();
	
	/**
	 * Volatile so threads outside the locks see the current value: isLoading steers callers to the
	 * phone copy, and isSaving is polled by the dialog variant of sendReplayDataToServer.
	 */
	private static volatile boolean isLoading = false;
	private static volatile boolean isSaving = false;
	
	private NetworkMgr() {
		//never construct.
	}

	/**
	 * Returns the opponents for raceNum, or null when the download fails before the holder is
	 * built. On success it also stores the server's player count and our position for the race
	 * through ScoreMgr.
	 */
	public static ReplayDataOpponents loadReplayDataFromServer(int raceNum, long ourPoints, Context context) {
		ReplayDataOpponents replayDataOpponents = null;
		
		// A download is already running, so block until it releases lockLoad and then take the
		// opponents stored on the phone rather than downloading again.
		if (isLoading) {
			synchronized (lockLoad) {
				replayDataOpponents = ReplayMgr.loadOpponentsFromPhone(raceNum, context);
			}
		}
		else {
			synchronized (lockLoad) {
				if (!isLoading) {
					URLConnection connection = null;
					try {
						// Set under the lock and cleared in finally, so other callers only see
						// true while this download is in progress.
						isLoading = true;
						
						String strURL = WEB_REPLAY+PARAM_RACE_NUM+"="+raceNum+"&"+PARAM_POINTS+"="+ourPoints;
						
						//load from server
						URL url = new URL(strURL);
						connection = url.openConnection();
						//don't cache ever
						
						int connectionTimeoutMilliSeconds = 40 * 1000;
						
						if (connection instanceof HttpURLConnection)
						{
							HttpURLConnection httpConnection = (HttpURLConnection)connection;
							
							httpConnection.setRequestMethod("GET");
							
							//set the connect timeout
							httpConnection.setConnectTimeout(connectionTimeoutMilliSeconds);
							
							// Caching is turned off for this connection and as the default for
							// later ones, so each race fetch reaches the server.
							httpConnection.setUseCaches(false);
							httpConnection.setDefaultUseCaches(false);
							
							// Specify that we will only accept input
							httpConnection.setDoInput(true);
							httpConnection.setDoOutput(false);
							
							httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
							
							
							httpConnection.connect(); // starts query
							InputStream in = connection.getInputStream();
 				            
				            // Rejects any class descriptor other than ReplayData before it is
				            // resolved, so the stream can only yield ReplayData objects; anything
				            // else throws InvalidClassException, which the per-item catch below
				            // logs.
				            ObjectInputStream ois = new ObjectInputStream(in) {
				            	@Override
				            	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				            		if (!ReplayData.class.getName().equals(desc.getName())) {
				            			throw new InvalidClassException(desc.getName(), "Unexpected class in opponent replays");
				            		}
				            		return super.resolveClass(desc);
				            	}
				            };
				            
				            // Reads at most three replays; a slot stays null when the stream ends
				            // early or reading that item fails, so a server sending one replay
				            // yields one filled slot and two nulls.
				            final int NUM_ITEMS = 3;
				            ReplayData[] data = new ReplayData[NUM_ITEMS];
				            for(int i=0 ; i<data.length ; i++) {
				            	try {
									Object obj = ois.readObject();
									if (obj instanceof ReplayData) {
										data[i] = (ReplayData)obj;
									}
								} catch (EOFException e) {
									//ignore the error.
								} catch (Throwable t) {
									t.printStackTrace();
								}
				            }
							
				            //load the number of players.
				            try {
					            // The player count follows the replays; if the stream ends here
					            // the count is simply not saved.
					            int numPlayers = ois.readInt();
					            ScoreMgr.saveNumPlayers(raceNum, numPlayers, context);
				            } catch (EOFException e) {
				            	//ignore the error.
				            } catch (Throwable t) {
								t.printStackTrace();
							}
				            
		                    ois.close();
		                
		                    
		                    // Built from whatever slots were filled, nulls included.
		                    replayDataOpponents = new ReplayDataOpponents(data[0], data[1], data[2]);
						}
						else {
							throw new Exception("this connection is NOT an HttpUrlConnection connection");
						}
				            
						
						// Position is computed from ourPoints against the downloaded replays; a
						// failure here is logged without discarding the opponents already built.
						try {
							//SAVE OUR CURRENT POSITION!
							
							int position = replayDataOpponents.getOurPosition(ourPoints);
							
							ScoreMgr.savePlayerPosition(raceNum, position, context);
							
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
					catch (Throwable t) {
						t.printStackTrace();
					} finally {
						if (connection instanceof HttpURLConnection) {
							((HttpURLConnection)connection).disconnect();
						}
						// Cleared even on failure so the next call attempts a fresh download.
						isLoading = false;
					}
				}
			}
		}
		
		return replayDataOpponents;
	}
	
	/**
	 * Starts the upload, then blocks the calling thread: it polls isSaving every 500 ms until the
	 * background thread finishes, then dismisses progressDlg every 200 ms until it reports it is
	 * no longer showing.
	 */
	public static void sendReplayDataToServer(ReplayData replayData, final Context context, ProgressDialog progressDlg) {
		try {
			sendReplayDataToServer(replayData, context);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// The two-argument overload sets isSaving before starting its thread, so this loop waits
		// for that thread rather than passing straight through.
		while(isSaving) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		//dismiss the progress dialog until it is gone.
		while(progressDlg.isShowing()) {
			try {
				progressDlg.dismiss();
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Returns an independent copy by writing oldObj to an in-memory byte array and reading it
	 * back; the whole object graph must be serializable, and any exception returns null.
	 */
	public static Object deepCopy(Object oldObj) {
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        try
        {
            ByteArrayOutputStream bos =
                    new ByteArrayOutputStream();
            oos =
                    new ObjectOutputStream(bos);
            
            // serialize and pass the object
            oos.writeObject(oldObj);
            oos.flush();
            ByteArrayInputStream bin =
                    new ByteArrayInputStream(bos.toByteArray());
            ois = 
                    new ObjectInputStream(bin);
            
            // return the new object
            Object newObj = ois.readObject();
            
            return newObj;
        }
        catch(Exception e)
        {
            System.out.println("Exception in ObjectCloner = " + e);
            e.printStackTrace();
            return null;
        }
        finally
        {
        	try {
        		if (oos != null) {
        			oos.close();
        		}
        		if (ois != null) {
        			ois.close();
        		}
        	} catch(IOException e) {
        		e.printStackTrace();
        	}
        }
	}

	
	/**
	 * Returns at once; the upload runs on a new thread against a deep copy, so later changes to
	 * replayDataOriginal do not alter what is sent.
	 */
	public static void sendReplayDataToServer(ReplayData replayDataOriginal, final Context context) {
		//we need a copy so that the UI thread can continue safely and the values are safe.
		final ReplayData replayData = (ReplayData)deepCopy(replayDataOriginal);
		isSaving = true;
		
		//do it on a separate thread so that the main UI thread doesn't block on a save.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The player name is set on the copy, not on the caller's object.
					SharedPreferences handle = context.getSharedPreferences("craigsRacePrefs", Context.MODE_PRIVATE);
					replayData.setPlayerName(PreferencesActivity.getPlayerName(handle));
				
					//ensure we only send one at a time.
					synchronized(lockSave) {
						boolean success = false;
					
						Log.d("RaceGame", "--- Saving ---");
					
						//send it to the server if we can.
						for(int i=0; i<5 ; i++) {
							URLConnection connection = null;
							try {
								URL url = new URL(WEB_SERVER_SAVE);
								connection = url.openConnection();
								//don't cache ever
							
								int connectionTimeoutMilliSeconds = 20 * 1000;
							
								if (connection instanceof HttpURLConnection)
								{
									HttpURLConnection httpConnection = (HttpURLConnection)connection;
								
									httpConnection.setRequestMethod("POST");
								
									//set the connect timeout
									httpConnection.setConnectTimeout(connectionTimeoutMilliSeconds);
								
									httpConnection.setUseCaches(false);
									httpConnection.setDefaultUseCaches(false);
								
									// Specify that we will send output and accept input
									httpConnection.setDoInput(true);
									httpConnection.setDoOutput(true);
								
									httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
								
								
									httpConnection.connect(); // starts query
								
									// Send the replay
									OutputStream out = connection.getOutputStream();
						            ObjectOutputStream oos = new ObjectOutputStream(out);
						            oos.writeObject(replayData);
						            oos.flush();
						            oos.close();
						            out.close();
								
									char buffer[] = new char[1];
								
									InputStream in = connection.getInputStream();
									// The reply is itself a serialized stream whose first value is
									// a char: 'Y' means stored, and anything else counts as a
									// failed attempt, so the next one is tried.
									ObjectInputStream ois = new ObjectInputStream(in);
								
									buffer[0] = ois.readChar();
								
									//eat the stream.
									while(ois.read() != -1) {
									}
								
									ois.close();
								
								
									if (buffer[0] == 'Y') {
										success = true;
										break;
									}
								}
								else {
									throw new Exception("this connection is NOT an HttpUrlConnection connection");
								}
							}
							catch (Throwable t) {
								t.printStackTrace();
							}
							finally {
								if (connection instanceof HttpURLConnection) {
									((HttpURLConnection)connection).disconnect();
								}
							}
						}

						if (success) {
							Log.d("RaceGame", "--- Save Success! ---");
						}
						else {
							Log.d("RaceGame", "--- Save FAILED! ---");
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					// Cleared on every exit path so the dialog variant's polling loop can end.
					isSaving = false;
				}
			}
		}).start();
	}

	/**
	 * Passes the player UID from preferences as the points argument and returns the first
	 * opponent, or null when the download fails.
	 */
	public static ReplayData loadPinkSlipOpponent(Context context) {
		ReplayDataOpponents opponents = loadReplayDataFromServer(Utils.getRaceNum(context), PreferencesActivity.getPlayerUID(context), context);
		
		return opponents != null ? opponents.getOpponent1() : null;
	}
	
	/**
	 * Fetches the version page with the version string as the whole query and returns its body,
	 * empty if the server sends nothing; every failure is thrown to the caller.
	 */
	public static String getAd(String version) throws Throwable {
		String message = "";
		URL url = new URL(WEB_VERSION_HTML_FULL+"?"+version);
		URLConnection connection = url.openConnection();
		//don't cache ever
		
		int connectionTimeoutMilliSeconds = 40 * 1000;
		
		if (connection instanceof HttpURLConnection)
		{
			HttpURLConnection httpConnection = (HttpURLConnection)connection;
			
			httpConnection.setRequestMethod("GET");
			
			//set the connect timeout
			httpConnection.setConnectTimeout(connectionTimeoutMilliSeconds);
			
			httpConnection.setUseCaches(false);
			httpConnection.setDefaultUseCaches(false);
			
			// Specify that we will only accept input
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(false);
			
			httpConnection.connect(); // starts query
			InputStream in = connection.getInputStream();
			
			
			int c = in.read();
			while( c != -1) {
				
				// Each byte becomes one char, so bytes above 127 map to Latin-1 characters rather
				// than being decoded as multi-byte text.
				message += (char)c;
				
				c = in.read();
			}
			
			in.close();
		}
		else {
			throw new Exception("this connection is NOT an HttpUrlConnection connection");
		}
		
		return message;
	}

}
