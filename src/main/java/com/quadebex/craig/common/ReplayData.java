/*
 * Holds one player's submitted race result (identity, race number, per-track scores, car types, a
 * leaderboard position and a message) together with the gzip-compressed replay produced by
 * ReplayDataPoints. The full constructor compresses the replay points once, and
 * getReplayDataPoints decompresses them on demand, so the object itself carries only bytes.
 * writeExternal and readExternal define the wire format field by field in the same order.
 * readExternal uses the version number it reads first to decide whether car types follow.
 */
package com.quadebex.craig.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ReplayData implements Externalizable
{
    private static final long serialVersionUID = 1L;
    
    private int versionNumber;
    private long playerId;
    private String playerName;
    private int raceNum;
    private int[] scores;
    private int[] carTypes; // Version 2 added this value
    private byte[] replayData;
    private int position;
    /**
     * Set to "" by the full constructor so that writeExternal can write its length; the no-arg
     * constructor leaves it null until readExternal fills it.
     */
    private String message;
    
    /**
     * Race numbers come in pairs for each event: the even value is the keys-controlled variant and
     * the following odd value is the tilt variant, so Nürburgring is 4 and 5.
     */
    public static final int RACE_NUM_FREE_TRACKS_KEYS    = 0;
    public static final int RACE_NUM_FREE_TRACKS_TILT    = 1;
    public static final int RACE_NUM_FREE_PINK_SLIPS_KEYS = 2;
    public static final int RACE_NUM_FREE_PINK_SLIPS_TILT = 3;
    public static final int RACE_NUM_NURBURGRING_KEYS = 4;
    public static final int RACE_NUM_NURBURGRING_TILT = 5;
    public static final int RACE_NUM_F1_Q1_KEYS = 6;
    public static final int RACE_NUM_F1_Q1_TILT = 7;
    public static final int RACE_NUM_F1_Q2_KEYS = 8;
    public static final int RACE_NUM_F1_Q2_TILT = 9;
    public static final int RACE_NUM_F1_Q3_KEYS = 10;
    public static final int RACE_NUM_F1_Q3_TILT = 11;
    public static final int RACE_NUM_F1_Q4_KEYS = 12;
    public static final int RACE_NUM_F1_Q4_TILT = 13;
    public static final int RACE_NUM_PRO_CHALLENGE_KEYS = 14;
    public static final int RACE_NUM_PRO_CHALLENGE_TILT = 15;
    
   
    
    /**
     * The points are compressed here rather than when written out; if compress throws, the stack
     * trace is printed and replayData stays null.
     */
    public ReplayData(int versionNumber, long playerId, String playerName, int raceNum, int[] scores, int[] carTypes, ReplayDataPoints replayData)
    {
        super();
        this.versionNumber = versionNumber;
        this.playerId = playerId;
        this.playerName = playerName;
        this.raceNum = raceNum;
        this.scores = scores;
        this.carTypes = carTypes;
        this.message = "";
        
		try 
		{
			this.replayData = replayData.compress();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
    }

    /**
     * Externalizable deserialization creates the instance through this public no-arg constructor
     * and then calls readExternal to fill every field.
     */
    public ReplayData() 
    {
        super();
    }
    
    /**
     * Only the two free pink-slip races, 2 and 3, count; every other race number, including the
     * qualifying and challenge races, returns false.
     */
    public static boolean isPinkSlipRace(int raceNum)
    {
    	return (raceNum == ReplayData.RACE_NUM_FREE_PINK_SLIPS_KEYS ||
				raceNum == ReplayData.RACE_NUM_FREE_PINK_SLIPS_TILT);
    }
    
    /**
     * Decompresses again on every call; returns null if decompression fails with either an I/O or
     * a class error, after printing the stack trace.
     */
    public ReplayDataPoints getReplayDataPoints()
    {
    	ReplayDataPoints replayDataPoints = null;
		try { replayDataPoints = ReplayDataPoints.decompress(replayData); } catch (IOException e) { e.printStackTrace(); } catch (ClassNotFoundException e)  { e.printStackTrace(); }
    	return replayDataPoints;
    }
    
    public byte[] getReplayData() { return replayData; }
    public int getVersionNumber() { return versionNumber; }
    public long getPlayerId() { return playerId; }
    public String getPlayerName() { return playerName; }
    public void setPlayerName(String playerName) { this.playerName = playerName; }
    public int getRaceNum() { return raceNum; }
    public int[] getScores() { return scores; }
    /**
     * Returns false for null or empty scores, and otherwise true only if no entry is zero, so
     * {120, 0, 95} gives false and {120, 80, 95} gives true.
     */
    public boolean hasScoresOnAllTracks() 
    { 
    	boolean result = false;
    	if (scores != null && scores.length != 0)
    	{
    		result = true;
    		for (int i = 0; i < scores.length; i++)
    		{
    			if (scores[i] == 0) { result = false; break; }
    		}
    	}
    	return result; 
    }
    /**
     * Plain sum of all scores, so {100, 250, 0} gives 350.
     */
    public int getTotalScore() { int totalScore = 0; for (int i = 0; i < scores.length; i++) { totalScore += scores[i]; } return totalScore; }
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public int[] getCarTypes() { return carTypes; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException 
    {
    	this.versionNumber = input.readInt();
    	this.playerId = input.readLong();
        // Strings are stored as an int length followed by that many two-byte chars, matching
        // writeInt(length) plus writeChars in writeExternal.
        int size = input.readInt();
        char[] result = new char[size];
        for (int i = 0; i < result.length; i++) { result[i] = input.readChar(); }        
        this.playerName = new String(result);

        this.raceNum = input.readInt();

        this.scores = new int[input.readInt()];
        for (int i = 0; i < scores.length; i++) { scores[i] = input.readInt(); }
        
        this.replayData = new byte[input.readInt()];
		int bytesRead = 0;
		int totalBytesRead = 0;
		// read may return fewer bytes than requested, so this loops until the array is full; a
		// negative result means end of stream and ends the loop, letting the check below report
		// the short read.
		while (totalBytesRead < replayData.length)
		{
			if ((bytesRead = input.read(replayData, totalBytesRead, replayData.length - totalBytesRead)) < 0) { break; }
			totalBytesRead += bytesRead;
		}
		if (totalBytesRead < replayData.length)	{ throw new IOException("Did not receive all the replay data from the server"); }
          
        this.position = input.readInt();
        
        size = input.readInt();
        result = new char[size];
        for (int i = 0; i < result.length; i++) { result[i] = input.readChar(); }        
        this.message = new String(result);
        
        // Added v2
        if (this.versionNumber > 1)
        {
        	this.carTypes = new int[input.readInt()];
            for (int i = 0; i < carTypes.length; i++) { carTypes[i] = input.readInt(); }        	
        }
        else
        {
        	this.carTypes = new int[this.scores.length];
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException 
    {
    	// Field order here must match readExternal exactly, because the format has no tags or
    	// field names.
    	output.writeInt(versionNumber);
        output.writeLong(playerId);

        output.writeInt(playerName.length());
        output.writeChars(playerName);
        
        output.writeInt(raceNum);
                
        output.writeInt(scores.length);
        for (int i = 0; i < scores.length; i++) { output.writeInt(scores[i]); }
        
        output.writeInt(replayData.length);
        output.write(replayData, 0, replayData.length);
        
        output.writeInt(position);
        output.writeInt(message.length());
        output.writeChars(message);
        
        // Added v2
        output.writeInt(carTypes.length);
        // Each car type follows the count written just above, which is the layout readExternal
        // expects when the version is above 1.
        for (int i = 0; i < carTypes.length; i++) { output.writeInt(carTypes[i]); }
    }
}
