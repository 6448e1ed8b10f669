/*
 * Runs one rewarded ad for the native game layer. createRewardedAd must run first: it picks an ad
 * unit id by package name, builds the shared MaxRewardedAd, registers the single listener and
 * starts a load, and later calls do nothing once s_isInit is set. showAd returns false before that
 * and whenever no ad is ready. The listener callbacks request a new load after failures and after
 * each dismissal, and forward dismissal and reward to the native hideCallback and
 * userRewardCallback.
 */
package com.zensavio.nadeshiko.android;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;

import org.cocos2dx.cpp.AppActivity;

public class AppLovinInterface implements MaxRewardedAdListener {
    final static String TAG = "AppLovinInterface";
    /**
     * Shared by the static methods and the listener callbacks; null until createRewardedAd runs.
     */
    static MaxRewardedAd s_rewardedAd;
    static boolean s_isInit = false;

    /**
     * The one listener passed to setListener; no other instance is created here.
     */
    private static AppLovinInterface s_instance = new AppLovinInterface();


    public static void createRewardedAd(){

        if(!s_isInit){
            // Activityを取得
            Activity ac = (Activity)AppActivity.getActivity();

            // パッケージ名を取得
            String packageName = AppActivity.getContext().getPackageName();

            // Default unit id; three debug package names each swap in their own id, and every
            // other package keeps this one.
            String unitId = "YOUR_AD_UNIT_ID";
            if(packageName.equals("com.zensavio.akaseka.android.debug")){
                unitId = "YOUR_DEBUG_AD_UNIT_ID";
            } else if(packageName.equals("com.zensavio.akaseka.android.debug2")) {
                unitId = "YOUR_DEBUG2_AD_UNIT_ID";
            } else if(packageName.equals("com.zensavio.akaseka.android.debugTest1")) {
                unitId = "YOUR_DEBUG_TEST1_AD_UNIT_ID";
            }

            s_rewardedAd = MaxRewardedAd.getInstance( unitId, ac );
            s_rewardedAd.setListener(s_instance);

            // Load the first ad
            s_rewardedAd.loadAd();

            // Set after the first load is requested, so a repeat call never builds a second ad
            // object or listener.
            s_isInit = true;
        }
    }

    public native static void hideCallback();
    public native static void userRewardCallback();

    /**
     * True only when a ready ad was asked to show; on false nothing appears and neither native
     * callback fires for this call.
     */
    public static boolean showAd(){
        boolean result = false;
        if(!s_isInit){
            return false;
        }

        if(s_rewardedAd.isReady()){
            s_rewardedAd.showAd();

            result = true;
        }

        return result;
    }

    /**
     * Opens the SDK's mediation debugger over the game activity; this does not go through
     * s_rewardedAd.
     */
    public static void showMediationDebugger(){
        AppLovinSdk.getInstance( ((Activity)AppActivity.getActivity()) ).showMediationDebugger();
    }

    @Override
    public void onAdLoaded(final MaxAd ad)
    {
        // Rewarded ad is ready to be shown.
        Log.d(TAG, "onAdLoaded...");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        // Rewarded ad failed to load; retry after a fixed delay
        long delayMillis = 1 * 3000;

        // A Handler built with no arguments posts to the looper of the thread that delivered this
        // callback.
        new Handler().postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                s_rewardedAd.loadAd();
            }
        }, delayMillis );

        Log.d(TAG, "onAdLoadFailed...");
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
    {
        // Rewarded ad failed to display. Load the next ad.
        s_rewardedAd.loadAd();

        Log.d(TAG, "onAdDisplayFailed...");
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {}

    @Override
    public void onAdClicked(final MaxAd ad) {}

    @Override
    public void onAdHidden(final MaxAd ad)
    {
        Log.d(TAG, "onAdHidden...");
        // rewarded ad is hidden. Pre-load the next ad
        s_rewardedAd.loadAd();
        hideCallback(); // COCOS呼び出し
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward)
    {
        Log.d(TAG, "onUserRewarded...");
        // Dismissal is reported separately, through hideCallback in onAdHidden.
        userRewardCallback(); // COCOS呼び出し
        // Rewarded ad was displayed and user should receive the reward
    }

    @Override
    public void onRewardedVideoStarted(final MaxAd ad)
    {
        Log.d(TAG, "onRewardedVideoStarted...");
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad)
    {
        Log.d(TAG, "onRewardedVideoCompleted...");
    }
}
