// Stand-in for the ad service's ad request, not the real SDK.
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
