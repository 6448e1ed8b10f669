/*
 * Adapts MailListener callbacks to two native methods. A cancel calls pressedCancel, and a send
 * passes its string argument unchanged to pressedSend.
 */
package com.zensavio.gpublib;

public class MailNativeListener implements MailListener {
    private static final String TAG = "MailNativeListener";

    public MailNativeListener(){
    }

    private native void pressedSend(String originalJson);
    private native void pressedCancel();

    @Override
    public void onMailCancel(){
        pressedCancel();
    }

    @Override
    public void onMailSend(String subject){
        pressedSend(subject);
    }
}
