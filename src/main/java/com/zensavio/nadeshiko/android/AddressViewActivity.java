/*
 * Lets the native game side pick a contact from the address book and receive that contact's
 * display name and one email address. onCreate launches the system contact picker with a private
 * request code. onActivityResult accepts only that code, reads the picked contact, looks up its
 * email by _ID and passes both strings to native updateAdressList. The activity shows no UI of its
 * own and finishes once a result with its code returns, whether or not a contact was picked.
 */
package com.zensavio.nadeshiko.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

public class AddressViewActivity extends Activity {
    final static String TAG = "AddressViewActivity";
    /**
     * Tags the picker launch; checkRequestCode compares against it so results of other requests
     * are ignored.
     */
    private final static int RC_REQUEST_ADDRESS_LIST = 100003;
    public static boolean checkRequestCode(int requestCode) {
        boolean result = false;
        if(requestCode == RC_REQUEST_ADDRESS_LIST) {
            result = true;
        }
        return result;
    }

    /**
     * Implemented in native code; either string stays empty when nothing was found for it.
     */
    public native static void updateAdressList(String name, String mailaddress);
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(checkRequestCode(requestCode)){
            // On cancel nothing reaches native code, but the activity still finishes below.
            if(resultCode == RESULT_OK) {
                String name = "";
                String mailaddress = "";
                ContentResolver cr = this.getContentResolver();
                // アドレス帳からデータの取得処理開始
                Cursor personCursor = cr.query(data.getData(), null, null, null, null);
                // If the cursor has no row, both strings stay empty and the native call still
                // happens.
                if(personCursor.moveToFirst() == true) {
                    // 端末物理DBでの「対象人物のID」カラムを取得
                    String person_id = personCursor.getString(personCursor.getColumnIndex(ContactsContract.Contacts._ID));

                    // ユーザー名取得
                    name = personCursor.getString(personCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    // 事前に取得した対象人物IDで、メールアドレスを取得
                    // ＊１人に複数メールアドレスがある場合は、取得できる件数が複数に増えることに注意！
                    Cursor mailCursor = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[] { person_id },
                        null
                    );

                    // A contact with several addresses yields several rows, and only the first is
                    // read; the query gives no sort order.
                    if(mailCursor.moveToFirst() == true) {
                        mailaddress = mailCursor.getString(mailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                    mailCursor.close();
                }
                personCursor.close();
                // COCOS呼び出し
                updateAdressList(name, mailaddress);
            }
            finish();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, RC_REQUEST_ADDRESS_LIST);
    }

}
