/*
 * Singleton that shows an EditBoxDialog on the UI thread. A MailNativeListener receives the
 * dialog's result, so the native side learns of a send or a cancel. The activity is fetched once,
 * while the class loads.
 */
package com.zensavio.gpublib;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;

public class MailView {
    /**
     * Static initializers run in textual order, so this constructor runs before act is assigned.
     * It stores myNativeListener, and because that field has no initializer of its own, the stored
     * value is kept.
     */
    private static MailView instance = new MailView();
    private static Activity act;
    private static MailNativeListener myNativeListener;

    public MailView(){
        myNativeListener = new MailNativeListener();
    }

    public static Object getJavaActivity() {
        return instance;
    }

    static {
        act = (Activity) AppActivity.getActivity();
    }

    /**
     * The url argument is not read. The dialog opens with an empty title and empty content.
     */
    public void mailOpen(final String url) {

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(MailView.class.getSimpleName(), "mailOpen");

                final MailHandler.EditBoxMessage msg = new MailHandler.EditBoxMessage(
                        "", "", 0, 4, 1, 50, myNativeListener);

                // A Cocos2dxActivity is required here, so act must be that type or the cast fails
                // on the UI thread.
                final WeakReference<Cocos2dxActivity> refActivity = new WeakReference<>((Cocos2dxActivity) act);
                final EditBoxDialog dialog = new EditBoxDialog(
                        refActivity.get(), msg.title, msg.content, msg.inputMode, msg.inputFlag,msg.returnType, msg.maxLength, msg.listener);
                dialog.show();
            }
        });
    }

}
