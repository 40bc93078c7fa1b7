/* Stand-in for the mobile ad SDK, which no registry here serves: it serves no ad (every load fails with a LoadAdError). */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
	private AdSize() {
	}

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize();
	}
}
