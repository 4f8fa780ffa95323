package com.quadebex.craig;

/**
 * Class provides the landscape Activity variant for craigs race.
 *
 */
public class CraigsRaceLandscapeActivity extends CraigsRaceActivity {

}
