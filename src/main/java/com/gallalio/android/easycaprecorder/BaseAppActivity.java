/*
 * Gates the ad SDK behind user-consent handling and then keeps one interstitial ad loaded for
 * subclasses to show. A subclass calls requestConsent after onCreate, which must run first because
 * it creates the Handler. Each consent outcome that allows ads, and the consent update error,
 * leads to initAds. initAds runs only once: it starts the SDK, loads an interstitial and notifies
 * the subclass. The interstitial then drives its own reload loop through reloadAdRunnable on the
 * handler. Success schedules a refresh after 30 minutes, failure retries after 45 seconds, and
 * dismissal or a failed show reloads at once. onDestroy cancels any pending reload.
 */
package com.gallalio.android.easycaprecorder;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseAppActivity extends AppCompatActivity {
    private ConsentInformation consentInfo;
    /**
     * Atomic because initAds can be reached from the synchronous consent check and from both
     * consent callbacks; getAndSet lets only the first caller proceed.
     */
    private final AtomicBoolean adsInitialized = new AtomicBoolean(false);
    private InterstitialAd interstitialAd;
    private Handler handler;

    /**
     * Delayed reloads are skipped once the activity is finishing or destroyed, which ends the
     * reload loop.
     */
    private final Runnable reloadAdRunnable = () -> {
        if (!isFinishing() && !isDestroyed()) {
            loadInterstitialAd();
        }
    };

    /**
     * The adaptive banner takes its width in dp, so the pixel width is divided by density; for
     * example, 1080 px at density 3 gives 360 dp.
     */
    @SuppressWarnings("deprecation")
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void initAds() {
        if (adsInitialized.getAndSet(true)) {
            return;
        }
        MobileAds.initialize(this);
        loadInterstitialAd();
        onAdsInitialized();
    }

    /**
     * Any pending reload is cancelled first, so each new load leaves at most one timer behind.
     */
    private void loadInterstitialAd() {
        try {
            if (handler != null) {
                handler.removeCallbacks(reloadAdRunnable);
            }
            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest adRequest = builder.build();
            InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitial) {
                    interstitialAd = interstitial;
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            loadInterstitialAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            super.onAdFailedToShowFullScreenContent(adError);
                            loadInterstitialAd();
                        }
                    });
                    if (handler != null) {
                        handler.removeCallbacks(reloadAdRunnable);
                        // Refreshes the loaded ad after 30 minutes (1,800,000 ms), replacing it if
                        // it has not been shown.
                        handler.postDelayed(reloadAdRunnable, 1000 * 60 * 30);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // The ad is cleared so showInterstitialAd requests a new load instead of
                    // showing an old ad. A retry is scheduled after 45,000 ms.
                    interstitialAd = null;
                    if (handler != null) {
                        handler.removeCallbacks(reloadAdRunnable);
                        handler.postDelayed(reloadAdRunnable, 1000 * 45);
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument Handler binds to the calling thread's looper, here the main thread.
        // Until it exists, load callbacks skip scheduling.
        handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(reloadAdRunnable);
        }
    }

    /**
     * Called exactly once, after the SDK is initialized; subclasses can create banners from this
     * point.
     */
    protected abstract void onAdsInitialized();

    protected void requestConsent() {
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
        builder.setTagForUnderAgeOfConsent(false);

        ConsentRequestParameters params = builder.build();
        consentInfo = UserMessagingPlatform.getConsentInformation(this);

        // When the update succeeds, ads start only after the consent form step reports that ads
        // may be requested. When the update fails, ads start anyway.
        consentInfo.requestConsentInfoUpdate(this, params, () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(BaseAppActivity.this, formError -> {
            if (formError != null) {
                Log.w("GDPR", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
            }
            if (consentInfo.canRequestAds()) {
                initAds();
            }
        }), requestConsentError -> {
            Log.w("GDPR", String.format("%s: %s", requestConsentError.getErrorCode(), requestConsentError.getMessage()));
            initAds();
        });

        // Consent stored from an earlier session can already allow ads, so they start without
        // waiting for the update.
        if (consentInfo.canRequestAds()) {
            initAds();
        }
    }

    /**
     * Returns null until initAds has run, so callers must handle a missing banner.
     */
    protected View createBannerAd() {
        if (!adsInitialized.get()) {
            return null;
        }
        AdView adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(createAdSize());
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        adView.loadAd(adRequest);
        return adView;
    }

    /**
     * When no ad is ready, this call only starts a load and shows nothing.
     */
    protected void showInterstitialAd() {
        if (!isFinishing() && !isDestroyed()) {
            if (interstitialAd != null) {
                interstitialAd.show(this);
                // An ad shows once; dismissing it loads the next.
                interstitialAd = null;
            } else {
                loadInterstitialAd();
            }
        }
    }
}
