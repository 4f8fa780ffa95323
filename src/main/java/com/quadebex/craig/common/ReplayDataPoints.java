/*
 * Stores replay samples per track, each sample holding three ints, plus one compression level per
 * track, and converts the whole set to gzip-compressed Java serialization bytes and back. Callers
 * either build it from complete arrays, or size it by track count, fill tracks with setData and
 * then call compress. decompress rebuilds an instance through readExternal, which reads the counts
 * and values in the order writeExternal wrote them.
 */
package com.quadebex.craig.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Encapsulates all the replay data points and also the compression levels for
 * each track. Easy to compress and uncompress.
 */
public class ReplayDataPoints implements Externalizable 
{
    private static final long serialVersionUID = 1L;
	
	/* The replay data for each track
	 * 	  int[][]       -> represents the replay data for each point in time saved 
	 *    int[][][]     -> represents the replay data for each track
	 * Three values are stored for each point in time
	 */
	private int[][][] replayData;
	/**
	 * One level per track index, assigned alongside that track's samples in setData.
	 */
	private int[] replayDataCompressionLevels;
	
	public ReplayDataPoints(int[][][] replayData, int[] replayDataCompressionLevels)
	{
		super();
		this.replayData = replayData;
		this.replayDataCompressionLevels = replayDataCompressionLevels;
	}
	
	/**
	 * Every track starts with zero samples and compression level 0 until setData replaces it.
	 */
	public ReplayDataPoints(int numTracks)
	{
		super();
		replayData = new int[numTracks][0][0];
		replayDataCompressionLevels = new int[numTracks];
	}
	
	/**
	 * Required by Externalizable; both arrays stay null until readExternal assigns them.
	 */
	public ReplayDataPoints()
	{
	}	
	
	/**
	 * trackNum must lie within the track count given to the constructor, or array indexing throws;
	 * the given array is stored as is.
	 */
	public void setData(int trackNum, int compressionLevel, int[][] data)
	{
		replayDataCompressionLevels[trackNum] = compressionLevel;
		replayData[trackNum] = data;
	}
	
	public byte[] compress() throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzos = new GZIPOutputStream(bos);
		// The object stream writes into the gzip stream, which in turn writes into the byte
		// buffer.
		ObjectOutputStream oos = new ObjectOutputStream(gzos);
		oos.writeObject(this);
		// Closing the object stream also closes the gzip stream, which writes the gzip trailer;
		// reading bos before this would give an incomplete archive.
		oos.close();
			
		return bos.toByteArray();
	}
	
    public static ReplayDataPoints decompress(byte[] byteData) throws IOException, ClassNotFoundException
    {
		ByteArrayInputStream fin = new ByteArrayInputStream(byteData);
		GZIPInputStream gzis = new GZIPInputStream(fin);
		ObjectInputStream ois = new ObjectInputStream(gzis)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				// Only the ReplayDataPoints class descriptor is accepted, and any other class
				// named in the stream fails with InvalidClassException before it is resolved;
				// readExternal reads only primitives, so this one class is all a valid stream
				// contains.
				if (!ReplayDataPoints.class.getName().equals(desc.getName()))
				{
					throw new InvalidClassException(desc.getName(), "Unexpected class in replay data");
				}
				return super.resolveClass(desc);
			}
		};
		try
		{
			return (ReplayDataPoints) ois.readObject();
		}
		finally
		{
			// Closes the whole stream chain whether readObject returns or throws.
			ois.close();
		}
    }
    
    public int[][][] getReplayData() { return replayData; }
    public int[] getReplayDataCompressionLevels() { return replayDataCompressionLevels; }
    
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException 
    {
    	this.replayDataCompressionLevels = new int[input.readInt()];
    	for (int i = 0; i < this.replayDataCompressionLevels.length; i++) { this.replayDataCompressionLevels[i] = input.readInt(); }

    	// Tracks without data keep an empty array rather than null
    	this.replayData = new int[input.readInt()][0][0];
        for (int i = 0; i < this.replayData.length; i++)
        {
            int sizeReplay = input.readInt();
            
            if (sizeReplay > 0)
            {
            	// Each sample gets exactly three slots; the third is read as a short and
            	// sign-extended to an int.
            	this.replayData[i] = new int[sizeReplay][3];
            	
                for (int j = 0; j < sizeReplay; j++)
                {
                    this.replayData[i][j][0] = input.readInt();
                    this.replayData[i][j][1] = input.readInt();
                    this.replayData[i][j][2] = input.readShort();
                }
            }
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException 
    { 
    	// Compression levels come first, then the track count, then each track's sample count
    	// followed by its samples, matching readExternal.
    	output.writeInt(this.replayDataCompressionLevels.length);
        for (int i = 0; i < this.replayDataCompressionLevels.length; i++) { output.writeInt(this.replayDataCompressionLevels[i]); }

        output.writeInt(this.replayData.length);
        for (int i = 0; i < this.replayData.length; i++ )
        {
        	output.writeInt(this.replayData[i].length);
        	
        	for (int j = 0; j < this.replayData[i].length; j++ )
        	{
                output.writeInt(this.replayData[i][j][0]);
                output.writeInt(this.replayData[i][j][1]);
                // Only the low 16 bits of the third value are kept, so it round-trips only within
                // -32768 to 32767; for example, 40000 comes back as -25536.
                output.writeShort(this.replayData[i][j][2]);
        	}
        }
    }    
}
