/*
 * Fetches the advertising ID on a worker thread and blocks the caller until that thread finishes,
 * leaving the result in the shared static adId. Any listed failure, or an interrupted wait, sets
 * adId to ExceptionOccurred, which is also its value before the first call.
 */
package com.zensavio.gpublib;

import android.app.Activity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.cocos2dx.cpp.AppActivity;

public class AdIdUtil {
    public static String adId = "ExceptionOccurred";

    /**
     * Read once when the class initializes, so the app activity must already exist before this
     * class is first used.
     */
    private static Activity act = (Activity) AppActivity.getActivity();





    public static String getAdId() {

        Thread th = new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    adId = AdvertisingIdClient.getAdvertisingIdInfo(act.getApplicationContext()).getId();
                }catch(IOException
                        | NullPointerException
                        | IllegalStateException
                        | GooglePlayServicesNotAvailableException
                        | GooglePlayServicesRepairableException excp){
                    adId = "ExceptionOccurred";
                }

            }
        });
        th.start();
        try{
            th.join();
        }catch(InterruptedException excp){
            adId = "ExceptionOccurred";
        }
        return adId;
    }
}
