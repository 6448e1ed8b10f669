/*
 * Copies a screenshot file into the device's public pictures so it shows up in the gallery,
 * handles the write-storage permission on the OS versions that need it, and shares the saved image
 * to the Twitter app. On Android 10 and later, saveToScreenCapture inserts a pending MediaStore
 * row, streams the file into it, then clears the pending flag, keeping the row URI in lastSaveURI.
 * Below 10 it copies the file into the Pictures directory and registers that path. tweet depends
 * on this shared state, so the image should be saved before it is called.
 */
package com.zensavio.nadeshiko.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.cpp.AppActivity;

public class SaveScreenCaptureInterface {
    private static SaveScreenCaptureInterface instance = new SaveScreenCaptureInterface();

    /**
     * Destination path in the public Pictures directory, rebuilt by saveToScreenCapture below
     * Android 10 and by tweet on each call.
     */
    static String filePath;

    static String saveImagePath;

    /**
     * Row URI from the latest Android 10+ save, which tweet attaches; it stays null until such a
     * save runs.
     */
    static Uri lastSaveURI;

//  データベースの登録処理

    // やってることの要は端末のアルバムにも画像を反映させる
    public static void registerDatabase(String file) {
        ContentValues contentValues = new ContentValues();
        final ContentResolver contentResolver = ((Activity)AppActivity.getActivity()).getContentResolver();
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The "_data" column carries the absolute path of the already-copied file, so MediaStore
        // indexes that file rather than receiving new bytes.
        contentValues.put("_data",file);
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    public static void requestStoragePermission() {
        // Asks only when checkPermission is false, so on versions that need no permission this
        // does nothing; the answer arrives in the activity's permission callback.
        if (!checkPermission()) {
            ActivityCompat.requestPermissions((Activity)AppActivity.getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE);
        }
    }

    /**
     * Echoed back to the activity's permission callback so it can tell this request apart.
     */
    static final int REQUEST_CODE = 1;

    // OSのバージョンと.WRITE_EXTERNAL_STORAGE権限があるかチェック(sdkバージョンによって返す値を変える)
    public static boolean checkPermission() {
        // True below M because permissions are granted at install, and true from Q because saving
        // there goes through MediaStore; for example at SDK 28 both version tests fail and the
        // result depends on the actual grant.
        return Build.VERSION_CODES.M > Build.VERSION.SDK_INT || Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission((Activity)AppActivity.getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // .WRITE_EXTERNAL_STORAGE権限をOSに説明する必要があるかチェック(権限が不要なバージョンではtrueを返す)
    public static boolean isShowRequestPermissionRationale() {
        // Same version gates as checkPermission, so only SDK levels M through P consult the
        // system's rationale flag.
        return Build.VERSION_CODES.M > Build.VERSION.SDK_INT || Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT || ActivityCompat.shouldShowRequestPermissionRationale((Activity)AppActivity.getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

//  OS別のscreenshot保存処理
    public static void saveToScreenCapture(String saveFile) {

        // Android 10以上でのscreenshot保存処理
        String fileName = saveFile.substring(saveFile.lastIndexOf("/") + 1, saveFile.length());
        ContentResolver contentResolver;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // DisplayNameからは拡張子を除いておく
            if (fileName.lastIndexOf(".") != -1) {
                // e.g. "shot.jpg" becomes "shot"; a name without a dot is left as it is.
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }
            ContentValues createData = new ContentValues();
            createData.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            createData.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // 書き込みが終わるまではis_pendingを立てておく
            createData.put(MediaStore.Images.Media.IS_PENDING, 1);
            contentResolver = ((Activity)AppActivity.getActivity()).getContentResolver();
            // Creates the row on the primary external volume and returns its content URI, which
            // the writes below target.
            Uri createUri = contentResolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), createData);
            // Stored before copying, so tweet can still attach it even if the copy below fails.
            lastSaveURI = createUri;
            try {
                // 10以上であればFileDescriptor経由で書き込む
                FileInputStream fis = new FileInputStream(saveFile);
                ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(createUri, "w");
                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                // Copies in 40960-byte chunks until read returns -1 at end of file.
                final byte[] f = new byte[40960];
                int size;
                while ((size = fis.read(f)) != -1) {
                    out.write(f, 0, size);
                }
                out.flush();
                fis.close();
                pfd.close();
            }catch(FileNotFoundException error) {
                error.printStackTrace();
                Log.e("エラー", String.valueOf(error.getMessage()));
            }catch(IOException error2) {
                error2.printStackTrace();
                Log.e("エラー", String.valueOf(error2.getMessage()));
            }
            // descriptorを閉じたらis_pendingの値を落とす
            createData.clear();
            createData.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Clearing IS_PENDING makes the image visible to other apps and the gallery.
            contentResolver.update(createUri, createData,null, null);
        } else {
            // Android 10未満のscreenshot保存処理
            filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + fileName;
            try {
                FileInputStream fis = new FileInputStream(saveFile);
                FileOutputStream out = new FileOutputStream(filePath);
                final byte[] f = new byte[40960];
                int size;
                while((size = fis.read(f)) != -1) {
                    out.write(f, 0, size);
                }
                out.flush();
                fis.close();
                out.close();
                // Registration happens only after both streams are closed, so the indexed file is
                // complete.
                registerDatabase(filePath);
            } catch (Exception error) {
                // Any failure is only logged, and registerDatabase is skipped.
                Log.e("エラー", String.valueOf(error.getMessage()));
            }
        }
    }

    /********************
     * SNS連携
     ********************/

    public static boolean shareWith(String targetApp) {
        boolean exist = false;

        PackageManager pm = ((Activity)AppActivity.getActivity()).getPackageManager();
        // A null launch intent means the package is not installed or has no launchable activity.
        if(pm.getLaunchIntentForPackage(targetApp) != null) {
            exist = true;
        }
        return exist;
    }

    public static void tweet(String text, String url) {
        String twitter = "com.twitter.android";
        if (!shareWith(twitter)) {
            // Twitterアプリがインストールされてない場合は、storeに誘導する
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + twitter));
            ((Activity)AppActivity.getActivity()).startActivity(intent);
            return;
        }

        // Only the last path segment is kept, e.g. "a/b/shot.jpg" gives "shot.jpg", so below
        // Android 10 it must match the file name that saveToScreenCapture copied.
        url = url.substring(url.lastIndexOf("/") + 1, url.length());
        filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + url;

        final Intent tweetIntent = new Intent();
        tweetIntent.setAction(Intent.ACTION_SEND);
        // Restricts the share intent to the Twitter app instead of showing a chooser.
        tweetIntent.setPackage(twitter);
        tweetIntent.setType("image/jpeg");
        tweetIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Android 10以上の場合は、uriのlastSaveURIを渡してあげる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tweetIntent.putExtra(Intent.EXTRA_STREAM, lastSaveURI);
        } else {
            final Uri attachmentUri = Uri.fromFile(new File(filePath));
            tweetIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        }

        // If no activity in that package accepts ACTION_SEND, the fallback opens the web tweet
        // page with only the encoded text, without the image.
        try {
            ((Activity)AppActivity.getActivity()).startActivity(tweetIntent);
        } catch (ActivityNotFoundException ex) {
            // 送信先が見つからない場合は、ブラウザで開く
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/intent/tweet?text=" + Uri.encode(text)));
            ((Activity)AppActivity.getActivity()).startActivity(intent);
        }
    }
}
