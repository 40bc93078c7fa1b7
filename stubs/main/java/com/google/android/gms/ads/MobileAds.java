/* Stand-in for the mobile ad SDK, which no registry here serves: it serves no ad (every load fails with a LoadAdError). */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
	private MobileAds() {
	}

	public static void initialize(Context context) {
	}
}
