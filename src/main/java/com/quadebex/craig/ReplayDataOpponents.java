/*
 * Holds replay records for up to three opponents, writes and reads them in one fixed order, and
 * estimates our finishing place from their places and scores.
 */
package com.quadebex.craig;

import com.quadebex.craig.common.ReplayData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ReplayDataOpponents implements Externalizable {

	// Serialization
	private static final long serialVersionUID = 1L;

	private ReplayData opponent1;
	private ReplayData opponent2;
	private ReplayData opponent3;

	public ReplayDataOpponents(ReplayData opponent1, ReplayData opponent2, ReplayData opponent3) {
		this.opponent1 = opponent1;
		this.opponent2 = opponent2;
		this.opponent3 = opponent3;
	}

	// need a default constructor for Externalizable
	public ReplayDataOpponents() {
	}

	public int getOurPosition(long ourScore) {

		// Stays 999 when all three opponents are null.
		int ourPosition = 999;

		if (opponent1 != null) ourPosition = opponent1.getPosition() + 1;
		if (opponent2 != null) ourPosition = Math.max(ourPosition, (opponent2.getPosition() + 1));
		if (opponent3 != null) ourPosition = Math.max(ourPosition, (opponent3.getPosition() + 1));

		// Below 5, the place is recomputed from scores; later checks override earlier ones, so
		// opponents at places 1, 2 and 3 give 4, and if only opponent2 outscores us the result is
		// 3.
		if (ourPosition < 5) {
			ourPosition = 1;
			if (opponent1 != null && (opponent1.getTotalScore() > ourScore)) ourPosition = 2;
			if (opponent2 != null && (opponent2.getTotalScore() > ourScore)) ourPosition = 3;
			if (opponent3 != null && (opponent3.getTotalScore() > ourScore)) ourPosition = 4;
		}

		return ourPosition;
	}

	public ReplayData getOpponent1() {
		return opponent1;
	}

	public ReplayData getOpponent2() {
		return opponent2;
	}

	public ReplayData getOpponent3() {
		return opponent3;
	}

	// Externalizable methods
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields must be read in the same order writeExternal writes them; a field written as null
		// reads back as null.
		opponent1 = (ReplayData) in.readObject();
		opponent2 = (ReplayData) in.readObject();
		opponent3 = (ReplayData) in.readObject();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(opponent1);
		out.writeObject(opponent2);
		out.writeObject(opponent3);
	}
}
