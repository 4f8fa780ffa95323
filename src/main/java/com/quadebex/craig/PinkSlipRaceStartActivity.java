/*
 * Shows the pink slip pre-race screen with both cars, the opponent's name and each side's car
 * count, then closes itself after SHOW_SCREEN_TIME. A background thread does the waiting and hands
 * finish back to the UI thread, while key presses are consumed so the player cannot leave early.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class PinkSlipRaceStartActivity extends Activity {

	public static final String OPPONENT_NAME = "opponentName";
	public static final String OUR_CARS = "ourCars";
	public static final String OPPONENT_CARS = "opponentCars";

	/**
	 * Milliseconds the screen stays up before it closes itself.
	 */
	public static final long SHOW_SCREEN_TIME = 4000L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//remove the title
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		setContentView(R.layout.pink_slip_race_start_dialog);
		
		String opponentName = getIntent().getStringExtra(OPPONENT_NAME);
		TextView textViewOpponentName = (TextView)findViewById(R.id.textViewOpponentName);
		textViewOpponentName.setText(opponentName);
		
		//draw the player
		Bitmap playerBitmap = StartScreenActivity.drawCar(R.drawable.car_yellow, this);
		ImageView imageViewOurCar = (ImageView)findViewById(R.id.imageViewOurCar);
		imageViewOurCar.setImageBitmap(playerBitmap);
		
		// Counts are shown with an x prefix and default to 1, so a missing extra shows x1.
		String playerCars = "x"+getIntent().getIntExtra(OUR_CARS, 1);
		TextView textViewOurCarsCount = (TextView)findViewById(R.id.textViewOurCarsCount);
		textViewOurCarsCount.setText(playerCars);
		
		
		
		//draw the opponent
		Bitmap opponentBitmap = StartScreenActivity.drawCar(R.drawable.car_blue_1, this);
		ImageView imageViewOpponentCar = (ImageView)findViewById(R.id.imageViewOpponentCar);
		imageViewOpponentCar.setImageBitmap(opponentBitmap);
		
		String opponentCars = "x"+getIntent().getIntExtra(OPPONENT_CARS, 1);
		TextView textViewOpponentCarCount = (TextView)findViewById(R.id.textViewOpponentCarCount);
		textViewOpponentCarCount.setText(opponentCars);
		
		//close the screen automatically after a short delay.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(SHOW_SCREEN_TIME);
				} catch (InterruptedException e) {
				}
				
				PinkSlipRaceStartActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						PinkSlipRaceStartActivity.this.finish();
					}
				});
			}
		});
		
		thread.start();
		
	}
	
	/**
	 * Returning true consumes each key down, so the timed finish started in onCreate is what
	 * closes this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//swallow all keys, including back.
		return true;
	}
}
