/* Stand-in for the mobile ad SDK, which no registry here serves: it serves no ad (every load fails with a LoadAdError). */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
	public void onAdDismissedFullScreenContent() {
	}

	public void onAdFailedToShowFullScreenContent(AdError adError) {
	}
}
