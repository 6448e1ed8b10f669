/*
 * Drives the library's static device bridges against Robolectric's shadowed Android services and
 * checks what each one returns or changes. Each test starts from the activity that
 * NativeCalls.launch hands back. It then sets up shadow state, such as audio, sensors, build
 * fields, settings, Wi-Fi, files, camera, storage stats, window flags or the vibrator, before it
 * calls the bridge and reads the result.
 */
package com.zensavio.gpublib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nativecalls.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceCallsTest {
    private Activity activity;

    @Before
    public void start() {
        activity = NativeCalls.launch();
    }

    @Test
    public void adIdWithoutPlayServicesIsTheFailureValue() {
        // Without a Play services ad-ID provider in the test runtime, the bridge is expected to
        // return its failure string rather than throw.
        assertEquals("ExceptionOccurred", AdIdUtil.getAdId());
    }

    @Test
    public void moveTaskToBack() {
        assertTrue(AppTask.moveTaskToBack());
    }

    @Test
    public void otherAudioPlaying() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The flag is flipped both ways, so the bridge is shown to read the current music state on
        // each call.
        shadowOf(audio).setIsMusicActive(true);
        assertTrue(Audio.isOtherAudioPlaying());
        shadowOf(audio).setIsMusicActive(false);
        assertFalse(Audio.isOtherAudioPlaying());
    }

    @Test
    public void buildInfoAnswersFromTheDevice() throws Exception {
        // An accelerometer with a set name is registered, and getSensor is expected to return
        // exactly that name.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName("BMI160 Accelerometer");
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        ShadowBuild.setDevice("akasaka");
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setBrand("google");
        ShadowBuild.setFingerprint("google/akasaka/akasaka:15/AP3A/1:user/release-keys");
        // The secure Android ID put here is the value the test expects getUseragent to return.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        File dir = new File(activity.getFilesDir(), "saves");
        // The directory slot.sav.d and the file notes.txt should both be left out, so only a plain
        // file whose name ends in .sav is listed.
        assertTrue(new File(dir, "slot.sav.d").mkdirs());
        assertTrue(new File(dir, "slot1.sav").createNewFile());
        assertTrue(new File(dir, "notes.txt").createNewFile());

        assertEquals("BMI160 Accelerometer", BuildInfo.getSensor());
        assertTrue(BuildInfo.getSensorInfo());
        assertEquals("akasaka", BuildInfo.getDeviceString());
        assertEquals("Pixel 9", BuildInfo.getModelName());
        assertEquals("google", BuildInfo.getBrandString());
        assertEquals("google/akasaka/akasaka:15/AP3A/1:user/release-keys", BuildInfo.getFingerprint());
        // The shadow camera's default parameters make this true, and removing only the flash-mode
        // entry below flips it to false, so the bridge is expected to key on that parameter.
        assertTrue(BuildInfo.getCameraInfo());
        Camera camera = Camera.open();
        Camera.Parameters noFlash = camera.getParameters();
        noFlash.remove("flash-mode");
        camera.setParameters(noFlash);
        camera.release();
        assertFalse(BuildInfo.getCameraInfo());
        assertEquals("15", BuildInfo.getOSVersion());
        assertEquals(452, BuildInfo.getVersionCode());
        assertEquals("2.47.0", BuildInfo.getVersionName());
        assertEquals("9774d56d682e549c", BuildInfo.getUseragent());
        assertEquals("unknown", BuildInfo.getUnknownString());
        assertEquals(activity.getApplicationInfo().sourceDir, BuildInfo.getAppBinaryPath());
        assertEquals("02:00:00:00:00:00", BuildInfo.getMacAddress());
        // Only bare names come back, not paths, and a folder that does not exist yields an empty
        // array rather than null.
        assertEquals("[slot1.sav]", Arrays.toString(BuildInfo.getFileList(dir.getPath(), ".sav")));
        assertEquals(0, BuildInfo.getFileList(new File(dir, "none").getPath(), ".sav").length);
    }

    @Test
    public void crashlyticsGetsKeysUserAndLog() {
        // Keys are set in the order tutorial_done, volume, stage, but the message below lists them
        // by name.
        CrashlyticsWrapper.setBoolValue("tutorial_done", true);
        CrashlyticsWrapper.setFloatValue("volume", 0.5f);
        CrashlyticsWrapper.setIntValue("stage", 12);
        CrashlyticsWrapper.setUserIdentifier("viewer-1");
        CrashlyticsWrapper.setUserName("茜");
        CrashlyticsWrapper.writeCrashLog("battle start");
        try {
            // crash must throw, and fail() marks the test broken if it returns.
            CrashlyticsWrapper.crash();
            fail();
        } catch (RuntimeException report) {
            // The report joins the sorted keys, then the user id and name separated by a slash,
            // then the log lines in a list.
            assertEquals("This is a crash: keys={stage=12, tutorial_done=true, volume=0.5} user=viewer-1/茜 log=[battle start]",
                    report.getMessage());
        }
    }

    @Test
    public void cryptRoundTripsAndFailsOnAWrongKey() {
        byte[] plain = "user:1234".getBytes(StandardCharsets.UTF_8);
        String key = "0123456789abcdef";
        String iv = "fedcba9876543210";
        // Mode 0 seals and mode 1 opens. Nine UTF-8 bytes seal to sixteen, and crypt and
        // crypt_userid must give the same bytes for the same input.
        byte[] sealed = Crypt.crypt(0, plain, key, iv);
        assertEquals(16, sealed.length);
        assertArrayEquals(Crypt.crypt_userid(0, plain, key, iv), sealed);
        assertArrayEquals(plain, Crypt.crypt(1, sealed, key, iv));
        sealed = Crypt.crypt_userid(0, plain, key, iv);
        assertArrayEquals(plain, Crypt.crypt_userid(1, sealed, key, iv));

        // A five-character key does not throw; both calls return a one-byte array instead.
        assertEquals(1, Crypt.crypt(0, plain, "short", iv).length);
        assertEquals(1, Crypt.crypt_userid(0, plain, "short", iv).length);
    }

    @Test
    public void memoryAndStorage() {
        assertTrue(Memory.getUsedMemory() > 0);
        // Block count 1000, free 600, available 500: the expected size is the 500 available blocks
        // times the shadow's 4096-byte block, 2,048,000 bytes, not the 600 free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 500);
        assertEquals(500L * 4096, Storage.getFreeStorageSize());
    }

    @Test
    public void keepScreenOnAndOff() {
        Screen.keepScreen(true);
        // The flag change is checked only after queued main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Screen.keepScreen(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void vibrate() {
        SupportVibrate.vibrate();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A 100 ms wait and then one 1000 ms pulse; a repeat of -1 means the pattern plays once.
        assertArrayEquals(new long[] {100, 1000}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }
}
