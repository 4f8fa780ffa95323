/*
 * Shows the result screen after a pink slip race: both cars, the opponent's name and both
 * finishing times read from the intent, with WINNER and a text shadow on whoever was faster. Times
 * arrive as frame counts and are formatted by getTime, and the OK button closes the screen.
 */
package com.quadebex.craig;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PinkSlipRaceEndActivity extends Activity {

	public static final String OPPONENT_NAME = "opponentName";
	public static final String OPPONENT_TIME = "opponentTime";
	public static final String OUR_TIME = "ourTime";

	
	/**
	 * Converts a frame count to m:ss.hh, where hh is the fraction of a second in hundredths,
	 * truncated; a count worth 61.5 seconds gives 1:01.50. Minutes are not padded.
	 */
	private static String getTime(int time) {
		int mins = (time / Track.FRAMES_PER_SECOND) / 60;
		int seconds = (time / Track.FRAMES_PER_SECOND) % 60;
		// Leftover frames as a fraction of one second, scaled to the range 0 to 99.
		int remainder = (int)(((time % Track.FRAMES_PER_SECOND) / (float)Track.FRAMES_PER_SECOND) * 100);
		
		String strTime = mins+":";
		// Seconds and hundredths are zero-padded to two digits, so 5 seconds and 7 hundredths show
		// as 05.07.
		if (seconds < 10) {
			strTime += "0";
		}
		strTime += seconds+".";
		if (remainder < 10) {
			strTime += "0";
		}
		strTime += remainder;
		
		return strTime;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//remove the title
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		setContentView(R.layout.pink_slip_race_end_dialog);
		
		String opponentName = getIntent().getStringExtra(OPPONENT_NAME);
		TextView textViewOpponentName = (TextView)findViewById(R.id.textViewOpponentName);
		textViewOpponentName.setText(opponentName);
		
		//draw the player
		Bitmap playerBitmap = StartScreenActivity.drawCar(R.drawable.car_yellow, this);
		ImageView imageViewOurCar = (ImageView)findViewById(R.id.imageViewOurCar);
		imageViewOurCar.setImageBitmap(playerBitmap);
		
		String playerTime = getTime(getIntent().getIntExtra(OUR_TIME, 0));
		TextView textViewOurTime = (TextView)findViewById(R.id.textViewOurTime);
		textViewOurTime.setText(playerTime);
		
		
		//draw the opponent
		Bitmap opponentBitmap = StartScreenActivity.drawCar(R.drawable.car_blue_1, this);
		ImageView imageViewOpponentCar = (ImageView)findViewById(R.id.imageViewOpponentCar);
		imageViewOpponentCar.setImageBitmap(opponentBitmap);
		
		int opponentTimeInt = getIntent().getIntExtra(OPPONENT_TIME, 0);
		String opponentTime = getTime(opponentTimeInt);
		TextView textViewOpponentTime = (TextView)findViewById(R.id.textViewOpponentTime);
		textViewOpponentTime.setText(opponentTime);

		
		// Missing time extras default to 0, so with neither supplied the player is shown as
		// winner.
		int ourTime = getIntent().getIntExtra(OUR_TIME, 0);
		
		// A tie counts as our win. The winner's label gets a shadow and the loser's shadow is
		// cleared.
		if (ourTime <= opponentTimeInt) {
			((TextView)findViewById(R.id.textViewOurWinner)).setText("WINNER");
			((TextView)findViewById(R.id.textViewOpponentWinner)).setText("");
			
			TextView textViewYou = ((TextView)findViewById(R.id.textViewYou));
			textViewYou.setShadowLayer(2, 4, 4, Color.BLACK);
			
			TextView textViewOpponentNameShadow = (TextView)findViewById(R.id.textViewOpponentName);
			textViewOpponentNameShadow.setShadowLayer(0, 0, 0, Color.BLACK);
		}
		else {
			((TextView)findViewById(R.id.textViewOurWinner)).setText("");
			((TextView)findViewById(R.id.textViewOpponentWinner)).setText("WINNER");
			
			TextView textViewYou = ((TextView)findViewById(R.id.textViewYou));
			textViewYou.setShadowLayer(0, 0, 0, Color.BLACK);
			
			TextView textViewOpponentNameShadow = (TextView)findViewById(R.id.textViewOpponentName);
			textViewOpponentNameShadow.setShadowLayer(2, 4, 4, Color.BLACK);
		}
			
		
		Button okBtn = (Button)findViewById(R.id.buttonOK);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
