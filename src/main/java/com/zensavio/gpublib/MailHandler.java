/*
 * Serves only as the outer class of EditBoxMessage, a holder whose public, mutable fields the
 * constructor fills one to one from its arguments, with no checks or defaults, so a null title or
 * listener is stored as given.
 */
package com.zensavio.gpublib;

public class MailHandler {
    /**
     * The values MailView hands to EditBoxDialog, in the order of its constructor.
     */
    public static class EditBoxMessage {
        public String title;
        public String content;
        public int inputMode;
        public int inputFlag;
        public int returnType;
        public int maxLength;
        public MailListener listener;

        public EditBoxMessage(String title, String content, int inputMode, int inputFlag, int returnType, int maxLength, MailListener listener) {
            this.title = title;
            this.content = content;
            this.inputMode = inputMode;
            this.inputFlag = inputFlag;
            this.returnType = returnType;
            this.maxLength = maxLength;
            this.listener = listener;
        }
    }
}
