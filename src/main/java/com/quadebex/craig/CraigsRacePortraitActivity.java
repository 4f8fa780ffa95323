package com.quadebex.craig;

/**
 * Class provides the portrait Activity variant for craigs race.
 *
 */
public class CraigsRacePortraitActivity extends CraigsRaceActivity {

}
