package com.zensavio.gpublib;

/**
 * What EditBoxDialog tells when its Cancel or Send button is pressed.
 */
public interface MailListener {
    void onMailCancel();

    void onMailSend(String text);
}
