/*
 * Utilities called from native code: copy text to the clipboard, open this app's store page, open
 * any URI with ACTION_VIEW, and percent-encode a string's bytes. The clipboard write is posted to
 * the UI thread, with the text held in the static _msg until it runs. The launching methods use
 * the current game activity from AppActivity and print and swallow any exception.
 */
package com.zensavio.nadeshiko.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.cocos2dx.cpp.AppActivity;

public class ReviewInterface {
    final static String TAG = "ReviewInterface";
    /**
     * If copyToClipBorad is called again before the posted Runnable runs, this is overwritten, and
     * both runs copy the later text.
     */
    static String _msg;
    // インスタンスを保持する
    private static ReviewInterface instance = new ReviewInterface();

    @SuppressLint("NewApi")
    public static void copyToClipBorad( String _txt ) {
        _msg = _txt;
        Log.e("", "copyToClipBorad");

        try {
            Activity activity = (Activity)AppActivity.getActivity();
            // The caller returns before the copy happens; the clipboard is written on the UI
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Below API 11 only android.text.ClipboardManager exists; from API 11 on, a
                    // ClipData labelled "CopiedText" is set instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        //APIレベル11未満
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ((Activity) AppActivity.getActivity()).getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(_msg);
                    } else {
                        //APIレベル11以上
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ((Activity) AppActivity.getActivity()).getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("CopiedText", _msg);
                        clipboard.setPrimaryClip(clip);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Googleplayを開く
     */
    public static void openReviewPage() {
        Log.e("", "openReviewPage");
        try {
            Uri uri = Uri.parse( "market://details?id=" + ((Activity)AppActivity.getActivity()).getPackageName() );
            Intent intent = new Intent( Intent.ACTION_VIEW, uri );
            ((Activity)AppActivity.getActivity()).startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * 指定URIをACTION_VIEWで開く
     */
    public static void openWebView( String _uri ){
        Log.e("", "openReviewPage");
        try {
            Uri url = Uri.parse(_uri);
            Intent intent = new Intent(Intent.ACTION_VIEW, url); // ACTION_VIEW指定
            Activity activity = (Activity)AppActivity.getActivity();
            activity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 文字列を指定文字セットでバイト列に変換し、パーセントエンコーディングする。
     *
     * 0x21〜0x7E のうち記号 " % < > [ \ ] ^ ` { | } を除くバイトはそのまま残し、
     * それ以外のバイトは %XX 形式でエンコードする。
     */
    public static String stringByAddingPercentEscapesUsingEncoding(String _msg, String _charset) throws UnsupportedEncodingException {
        // An unknown charset name throws UnsupportedEncodingException to the caller; no default
        // charset is substituted.
        byte[] bytes = _msg.getBytes(_charset);
        StringBuilder builder = new StringBuilder(bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed, so negative values are shifted into 0–255; for example, byte
            // -29 becomes 227 (0xE3).
            int c = (bytes[i] < 0) ? 256 + bytes[i] : bytes[i];
            if (c <= 0x20 || 0x7F <= c || c == '"' || c == '%' || c == '<' || c == '>' ||
                    c == ' ' || c == '[' || c == '\\' || c == ']' || c == '^' || c == '`' ||
                    c == '{' || c == '|' || c == '}') {
                // Two uppercase hex digits per byte: "あ" in UTF-8 is E3 81 82 and becomes
                // "%E3%81%82", and a space becomes "%20".
                builder.append(String.format("%%%02X", c));
            } else {
                // Only bytes 0x21–0x7E get here, so casting each one to char gives back its ASCII
                // character unchanged.
                builder.append((char) c);
            }
        }
        return builder.toString();
    }

}
