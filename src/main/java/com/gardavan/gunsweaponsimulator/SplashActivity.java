/*
 * Shows a landscape splash screen with a tinted progress bar, asks the Google User Messaging
 * Platform for the user's consent status, then opens UnityPlayerActivity and closes itself. The
 * consent update and any consent form run asynchronously through callbacks, and errors from either
 * still move the app on. initGDPR also checks canRequestAds right after starting the request, so
 * stored consent can skip the wait. Every path ends in initializeMobileAdsSdk, whose AtomicBoolean
 * flag lets only the first caller start the next activity.
 */
package com.gardavan.gunsweaponsimulator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public class SplashActivity extends Activity {

    /**
     * getAndSet returns the old value, so only the first call sees false and launches; later calls
     * from other paths return at once.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_activity);

        // Tint the ProgressBar blue
        ProgressBar progressBar = findViewById(R.id.progressbar);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(0xFF1967D2, android.graphics.PorterDuff.Mode.MULTIPLY);

        initGDPR();
    }

    private void initGDPR() {
        // Set tag for under age of consent. false means users are not under age of consent.
        final ConsentRequestParameters params = new ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Success runs the form step; failure skips the form and goes straight on to the next
        // activity.
        consentInformation.requestConsentInfoUpdate(this,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
                    loadAndShowError -> {
                        // An error and canRequestAds being true can both happen here, giving two
                        // calls, but the once-only flag lets just the first one launch.
                        if (loadAndShowError != null) {
                            contunueWithApp();
                            Log.e("eeaDialog", "no");
                        }
                        if (consentInformation.canRequestAds()) {
                            initializeMobileAdsSdk();
                            Log.e("eeaDialog","yes");
                        }
                    });
                        },
                requestConsentError -> {
                        contunueWithApp();
                        Log.e("eeaDialog","nono");
                });

        // This runs before either callback, using consent saved by earlier sessions.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
            Log.e("eeaDialog","yesyes");
        }


    }

    private void initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        Intent intent = new Intent(this, UnityPlayerActivity.class);
        startActivity(intent);
        // finish takes the splash off the back stack, so Back never returns to it.
        finish();
    }

    private void contunueWithApp(){
        // The same once-only start as initializeMobileAdsSdk, so the two paths cannot both open
        // the next activity.
        initializeMobileAdsSdk();
    }

}
