/*
 * Answers device and app queries through static methods: build strings, sensor and camera
 * presence, package version and path, Android ID, Wi-Fi MAC and file listings. The activity and
 * the sensor manager are read once when the class initializes, so AppActivity.getActivity() must
 * already return an activity before any method here is first called. Each method stands alone.
 * Several of them catch their lookup failure and return a fallback such as -1 or an empty string.
 */
package com.zensavio.gpublib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;

public class BuildInfo {

	//////////////////////////////////////////////////////////////////////////
	// OSのインターフェイス
	//////////////////////////////////////////////////////////////////////////
	private static Activity act = (Activity)AppActivity.getActivity();

	/**
	 * Shared by getSensorCount and getSensorInfo; getSensor asks the service again instead of
	 * using it.
	 */
	private static SensorManager m_SensorManager;
	static {
		m_SensorManager = (SensorManager)act.getSystemService(Context.SENSOR_SERVICE);
	}
    
	public static int getSensorCount() {
		return m_SensorManager.getSensorList(Sensor.TYPE_ALL).size();
	}
    
    public static String getSensor() {
    	SensorManager manager = (SensorManager)act.getSystemService(Context.SENSOR_SERVICE);
    	List<Sensor> sensors = manager.getSensorList(Sensor.TYPE_ALL);
    	String result = "";
    	// Names are joined with no separator, so sensors named A and B give AB, and no sensors
    	// give an empty string.
    	for(Sensor sensor : sensors) {
    		result += sensor.getName();
    	}
    	return result;
    }
    
    public static String getDeviceString() {
    	return Build.DEVICE;
    }
    
    public static String getBoardString() {
    	return Build.BOARD;
    }
    
    public static String getBrandString() {
    	return Build.BRAND;
    }
    
    public static String getModelName() {
    	return Build.MODEL;
    }
    
    public static String getFingerprint() {
    	return Build.FINGERPRINT;
    }
    
    /**
     * Camera.open() returns null when there is no back-facing camera, which gives false, as does a
     * camera without flash, whose flash mode is null. The camera is released for other users.
     */
    public static boolean getCameraInfo() {
    	Camera cam = Camera.open();
    	String param = (cam != null)? cam.getParameters().getFlashMode(): "ERR";
    	if (cam != null) {
    		cam.release();
    	}
    	// Any non-null flash mode, including off, counts as true, so this reports whether a flash
    	// unit exists, not whether it is lit.
    	return param != null && param.compareTo("ERR") != 0;
    }
    
    public static boolean getSensorInfo() {
    	List<Sensor> sensors = m_SensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
    	// Only the first accelerometer is looked at, and having any sensor of that type is enough
    	// to make the result true.
    	String param = (sensors.size() > 0)? sensors.get(0).getName(): "ERR";
    	return param.compareTo("ERR") != 0;
    }
    
    public static String getOSVersion() {
    	return android.os.Build.VERSION.RELEASE;
    }
    
    public static int getVersionCode() {
        try {
            // Returns -1 when the package lookup fails.
            return act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
    
    public static String getVersionName() {
    	PackageInfo pkgInfo = null;
    	try {
			pkgInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("getVersionName", "", e);
		}
    	return pkgInfo.versionName;
    }
    
    public static String getUseragent() {
        try {
            // The Android ID is returned under this name; any exception, not only a missing
            // resolver, gives an empty string.
            return Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e) {
            Log.e("error", e.toString());
            return "";
        }
    }
    
    public static String getUnknownString() {
    	return android.os.Build.UNKNOWN;
    }

    public static String getAppBinaryPath() {
        try {
            Context context = act.getApplicationContext();
            android.content.pm.PackageManager pm = context.getPackageManager();
            // Flags of 0 ask for no extra data; sourceDir is the path of the installed APK.
            android.content.pm.ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            return appInfo.sourceDir;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }
    
    public static String getMacAddress() {
        WifiManager wifiManager = null;
        String mac = "";
        
        try {
            Context context = act.getApplicationContext();
            wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // A null MAC is turned into an empty string, and any exception, such as a missing
            // Wi-Fi service, leaves the empty default in place.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            mac = wifiInfo.getMacAddress();
            if(mac == null) {
            	mac = "";
            }
        }
        catch (Exception e) {
        	Log.e("getMacAddress", "", e);
        }
        return mac;
    }
    
    /**
     * Returns bare names, not paths, of regular files in dir that end with ext; directories never
     * match, whatever their name. A missing dir gives an empty list.
     */
    public static String[] getFileList(String dir, final String ext) {
		File file = new File(dir);
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// isFile needs the full path, so the entry is rebuilt from the directory and the
				// bare name.
				File file = new File(dir.getPath(), name);

				if (file.isFile() && name.endsWith(ext)) {
					return true;
				} else {
					return false;
				}
			}
		};

		File[] files = file.listFiles(filter);
		// listFiles gives null when dir is not a directory or cannot be read, and that case
		// becomes an empty array.
		if (files == null) {
			return new String[0];
		}

		String[] strFiles = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			strFiles[i] = files[i].getName();
		}

		return strFiles;
	}
}
