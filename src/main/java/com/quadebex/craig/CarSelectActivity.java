/*
 * Shows an untitled, blur-behind list of five vehicles, each row built from an icon, a name and a
 * description taken from app resources. Tapping a row saves that vehicle's type number in the
 * "craigsRacePrefs" preferences under CAR_NUM, sets RESULT_FIRST_USER and closes the screen.
 * getCarSelected reads the same value back, so the preference file name and key must match in both
 * places.
 */
package com.quadebex.craig;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class CarSelectActivity extends ListActivity {
	/**
	 * These type numbers are the values that get saved, so renumbering one changes what existing
	 * saved selections mean. Sports is 0 and is also the default when nothing has been saved.
	 */
	public static final int CAR_TYPE_SCOOTER = 1, CAR_TYPE_SUV = 2, CAR_TYPE_SPORTS = 0,
	        CAR_TYPE_MOTORCYCLE = 3, CAR_TYPE_RACE_CAR = 4;
	public static final String CAR_NUM = "carNumSelected";

	private ItemsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Blur what is behind the window
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
		        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		setContentView(R.layout.car_select);

		adapter = new ItemsAdapter(this, R.layout.car_select_item, getItems());
		setListAdapter(adapter);
	}

	private Item[] getItems() {
		// The list order (scooter, SUV, sports, motorcycle, race car) differs from the type
		// numbers. For example, row 2 is sports with type 0, so a selection must use Item.carNum
		// rather than the row position. All five bitmaps are decoded on every onCreate.
		Item[] results = {
		        new Item(CAR_TYPE_SCOOTER, BitmapFactory.decodeResource(getResources(),
		                R.drawable.scooter_yellow),
		                getText(R.string.lblScooterTitle).toString(), getText(
		                        R.string.lblScooterDesc).toString()),
		        new Item(CAR_TYPE_SUV, BitmapFactory.decodeResource(getResources(),
		                R.drawable.car_suv_yellow),
		                getText(R.string.lblSUVTitle).toString(), getText(
		                        R.string.lblSUVDesc).toString()),
		        new Item(CAR_TYPE_SPORTS, BitmapFactory.decodeResource(getResources(),
		                R.drawable.car_yellow),
		                getText(R.string.lblSportsCarTitle).toString(), getText(
		                        R.string.lblSportsCarDesc).toString()),
		        new Item(CAR_TYPE_MOTORCYCLE, BitmapFactory.decodeResource(getResources(),
		                R.drawable.bike_yellow), getText(R.string.lblMotorcycleTitle).toString(),
		                getText(R.string.lblMotorcycleDesc).toString()),
		        new Item(CAR_TYPE_RACE_CAR, BitmapFactory.decodeResource(getResources(),
		                R.drawable.car_racecar_yellow),
		                getText(R.string.lblRaceCarTitle).toString(), getText(
		                        R.string.lblRaceCarDesc).toString()) };
		return results;
	}

	/**
	 * Data for one row; carNum is the value that is saved when the row is picked.
	 */
	private class Item {
		Bitmap carIcon;
		String carName, carDesc;
		int carNum;

		public Item(int carNum, Bitmap carIcon, String carName, String carDesc) {
			this.carNum = carNum;
			this.carIcon = carIcon;
			this.carName = carName;
			this.carDesc = carDesc;
		}
	}

	private class ItemsAdapter extends ArrayAdapter<Item> {
		/**
		 * The same array is passed to the superclass, so items[position] and getItem(position)
		 * refer to the same Item.
		 */
		private Item[] items;

		public ItemsAdapter(Context context, int textViewResourceId, Item[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view when the list supplies one and inflates a new row only
			// otherwise. The row layout must contain the three view ids looked up below.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.car_select_item, null);
			}
			Item it = items[position];
			if (it != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.imageViewCar);
				iv.setImageBitmap(it.carIcon);

				TextView tv = (TextView) v.findViewById(R.id.textViewCarName);
				tv.setText(it.carName);

				tv = (TextView) v.findViewById(R.id.textViewCarDesc);
				tv.setText(it.carDesc);
			}
			return v;
		}
	}

	/**
	 * Returns CAR_TYPE_SPORTS (0) when no vehicle has been chosen yet.
	 */
	public static int getCarSelected(Context context) {
		return context.getSharedPreferences("craigsRacePrefs",
		        Context.MODE_PRIVATE).getInt(CAR_NUM, CAR_TYPE_SPORTS);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Item item = adapter.getItem(position);

		SharedPreferences settings = getSharedPreferences(
		        "craigsRacePrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(CAR_NUM, item.carNum);
		// commit() writes synchronously before finish(), so code that reads the preference after
		// getting the result sees the new choice.
		editor.commit();

		// This result sets a pick apart from a back press, which leaves the default cancelled
		// result.
		this.setResult(RESULT_FIRST_USER);
		finish();
	}
}
