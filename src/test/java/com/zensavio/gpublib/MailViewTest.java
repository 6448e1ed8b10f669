/*
 * Checks the mail edit dialog that MailView.mailOpen shows: its buttons, input type and length
 * limit, and what each button reports to NativeCalls. open is used after launch and clear. It runs
 * the main looper so the posted dialog exists, then returns the newest dialog.
 */
package com.zensavio.gpublib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.widget.Button;

import java.time.Duration;

import nativecalls.NativeCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MailViewTest {
    private static EditBoxDialog open() {
        ((MailView) MailView.getJavaActivity()).mailOpen("mailto:support@example.jp");
        shadowOf(Looper.getMainLooper()).idle();
        return (EditBoxDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sendCancelAndEmptySend() {
        NativeCalls.launch();
        NativeCalls.clear();

        EditBoxDialog dialog = open();
        // The buttons carry view ids 0 for cancel and 1 for send.
        Button cancel = dialog.findViewById(0);
        Button send = dialog.findViewById(1);
        assertEquals("キャンセル", cancel.getText().toString());
        assertEquals("送信", send.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                dialog.getInputEditText().getInputType());
        // The phrase is seventeen characters, so four copies make 68, and the field keeps only the
        // first 50.
        dialog.getInputEditText().setText("こんにちは、よろしくお願いします。".repeat(4));
        assertEquals(50, dialog.getInputEditText().getText().length());
        send.performClick();
        // Send closes the dialog at once, but the send record appears only after 100 ms of looper
        // time.
        assertFalse(dialog.isShowing());
        assertEquals("[]", NativeCalls.all().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[pressedSend[" + "こんにちは、よろしくお願いします。".repeat(4).substring(0, 50) + "]]", NativeCalls.all().toString());

        NativeCalls.clear();
        dialog = open();
        dialog.findViewById(0).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[pressedCancel[]]", NativeCalls.all().toString());

        NativeCalls.clear();
        dialog = open();
        // With empty text, send neither closes the dialog nor records anything, even after 200 ms.
        dialog.findViewById(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(dialog.isShowing());
        assertEquals("[]", NativeCalls.all().toString());
    }
}
