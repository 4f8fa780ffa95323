/*
 * Pairs a SceneData snapshot with a draw-ready flag, initially false.
 */
package com.quadebex.craig;

public class SceneDataTransfer {
	 public SceneData sceneData;
	 public boolean isReadyForDraw;
	 
	 public SceneDataTransfer()
	 {
		 sceneData = new SceneData();
		 isReadyForDraw = false;
	 }
}
