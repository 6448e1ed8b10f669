/*
 * Full-screen text entry box. onCreate builds a button row above one EditTextEx, then turns the
 * input mode, input flag, return type and maximum length given to the constructor into an Android
 * input type, IME options and a length filter. In onClick, Cancel closes the keyboard, dismisses
 * the dialog and calls onMailCancel. Send does the same only when there is text, and hands that
 * text to onMailSend 100 ms later. The field swallows the Back key, so Back does not close the
 * dialog while the field has focus.
 */
package com.zensavio.gpublib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

/**
 * Full-screen translucent dialog with Cancel and Send above one input field; the listener hears
 * which button was pressed.
 */
public class EditBoxDialog extends Dialog implements View.OnClickListener {
    /**
     * Consumes every key press. Back is dropped without reaching the dialog. Other keys go to
     * EditText's own handling and then report handled whatever it returned, so no key-down event
     * travels on to the dialog.
     */
    public class EditTextEx extends EditText {
        public EditTextEx(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Dialog.onKeyDown()メソッドの呼び出しはなし。
                // 戻り値がtrueなので、Dialogが開いたままになる。
                return true;
            } else {
                // Backキー以外は、通常通り。
                super.onKeyDown(keyCode, event);
                return true;
            }
        }
    }

    /**
     * Created in onCreate, so getInputEditText returns null until the dialog has been created, for
     * example by show.
     */
    private EditTextEx mInputEditText;

    /**
     * EditBoxの入力形式。 要素数及び順序は、cocos2d-x側と同期させておくこと。
     */
    private final int kEditBoxInputModeAny = 0;
    private final int kEditBoxInputModeEmailAddr = 1;
    private final int kEditBoxInputModeNumeric = 2;
    private final int kEditBoxInputModePhoneNumber = 3;
    private final int kEditBoxInputModeUrl = 4;
    private final int kEditBoxInputModeDecimal = 5;
    private final int kEditBoxInputModeSingleLine = 6;

    /**
     * EditBoxの入力フラグ。 要素数及び順序は、cocos2d-x側と同期させておくこと。
     */
    private final int kEditBoxInputFlagPassword = 0;
    private final int kEditBoxInputFlagSensitive = 1;
    private final int kEditBoxInputFlagInitialCapsWord = 2;
    private final int kEditBoxInputFlagInitialCapsSentence = 3;
    private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;

    /**
     * EditBoxのreturnキーの表示形式 要素数及び順序は、cocos2d-x側と同期させておくこと。
     */
    private final int kKeyboardReturnTypeDefault = 0;
    private final int kKeyboardReturnTypeDone = 1;
    private final int kKeyboardReturnTypeSend = 2;
    private final int kKeyboardReturnTypeSearch = 3;
    private final int kKeyboardReturnTypeGo = 4;

    /**
     * inputModeの設定値
     */
    private int mInputModeContraints;

    /**
     * inputFlagの設定値
     */
    private int mInputFlagConstraints;

    /**
     * 複数行入力の設定値
     */
    private boolean mIsMultiline;

    /**
     * @param title
     *            タイトル
     */
    private final String mTitle;
    /**
     * @param message
     *            メッセージ内容
     */
    private static String message;
    /**
     * メッセージ内容
     */
    private final String mMessage;
    /**
     * @param mInputMode
     *            キーボードの表示形式
     */
    private final int mInputMode;
    /**
     * @param mInputFlag
     *            キーボードの入力タイプ
     */
    private final int mInputFlag;
    /**
     * @param mReturnType
     *            returnキーの表示タイプ
     */
    private final int mReturnType;
    /**
     * @param mMaxLength
     *            最大文字数
     */
    private final int mMaxLength;
    /**
     * @param mContext
     *            呼び出し元
     */
    private Context mContext;

    /**
     * 閉じるボタン
     */
    private Button mCancelButton;
    /**
     * 送信ボタン
     */
    private Button mSendButton;

    /**
     * 通知インスタンス
     **/
    private MailListener listener;

    /**
     * キャンセルボタンのID（ボタン識別用）
     */
    private final int kButtonIdCancel = 0;

    /**
     * 送信ボタンのID（ボタン識別用）
     */
    private final int kButtonIdSend = 1;

    /**
     * Titleを表示するTextView
     */
    private TextView mTextViewTitle;

    /**
     * 初期化
     *
     * @param context
     *            呼び出し元
     * @param title
     *            タイトル
     * @param message
     *            メッセージ内容
     * @param inputMode
     *            キーボードの表示形式
     * @param inputFlag
     *            キーボードの入力タイプ
     * @param returnType
     *            returnキーの表示タイプ
     * @param maxLength
     *            最大文字数
     * @param listener
     *            呼び出し元インターフェース
     */
    public EditBoxDialog(Context context, String title, String message, int inputMode, int inputFlag, int returnType, int maxLength, MailListener listener) {
        // The translucent full-screen theme without a title bar lets the screen behind show
        // through the dimmed background that onCreate sets.
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Must be an Activity, because the Cancel branch of onClick casts it to one.
        mContext = context;
        this.mTitle = title;
        this.mMessage = message;
        this.mInputMode = inputMode;
        this.mInputFlag = inputFlag;
        this.mReturnType = returnType;
        this.mMaxLength = maxLength;
        this.listener = listener;
    }

    /**
     * Formats a pixel size based on the device's screen density.
     */
    private int convertDipsToPixels(float dips) {
        // For example, a density of 2.0 turns 10 dips into 20 pixels, and a density of 0.75 turns
        // them into 7.5, which rounds to 8.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return Math.round(dips * scale);
    }

    /**
     * キーボードを開く
     */
    private void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mInputEditText, 0);
    }

    /**
     * キーボードを閉じる
     */
    protected void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, which is why both onClick branches close the keyboard
        // before dismiss detaches the window.
        imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
    }

    public EditTextEx getInputEditText() {
        return mInputEditText;
    }

    private native static void pressedCancel();

    private native static void pressedSend(String text);

    /**
     * 通知送信
     */
    public void onClick(View v) {
        // The ids come from setId in onCreate: 0 for Cancel and 1 for Send.
        if (v.getId() == kButtonIdCancel) {
            Activity activity = (Activity) mContext;
            // onClick already runs on the UI thread, where runOnUiThread runs the runnable at once
            // instead of queueing it.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // キーボードを閉じる
                    closeKeyboard();
                    dismiss();
                    // Cancel reports whatever the field holds, whether it is empty or not.
                    listener.onMailCancel();
                }
            });
        } else if (v.getId() == kButtonIdSend) {
            // Empty text does nothing: the dialog stays open and the listener is not called.
            if (mInputEditText.getText().toString().length() > 0) {
                // キーボードを閉じる
                closeKeyboard();
                dismiss();

                // Created on the UI thread, so the delayed runnable also runs there; it reads the
                // text after dismiss, and the view still holds what was typed.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMailSend(mInputEditText.getText().toString());
                    }
                }, 100);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // ARGB 0x80000000 is black at alpha 128 of 255, about half transparent, which dims
        // whatever lies behind the translucent theme.
        window.setBackgroundDrawable(new ColorDrawable(0x80000000));

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // FILL_PARENT is the older name for MATCH_PARENT, so the root layout fills the window.
        LinearLayout.LayoutParams frameLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        // ボタンラインのレイアウト
        LinearLayout buttonLineLayout = new LinearLayout(getContext());
        buttonLineLayout.setOrientation(LinearLayout.HORIZONTAL);

        // キャンセル button
        mCancelButton = new Button(getContext());
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Adds 10 dips of margin on each side, converted for the screen density.
        contentLayoutParams.leftMargin = contentLayoutParams.rightMargin = convertDipsToPixels(10.0f);
        mCancelButton.setText("キャンセル");
        mCancelButton.setOnClickListener(this);
        mCancelButton.setId(kButtonIdCancel);
        buttonLineLayout.addView(mCancelButton, contentLayoutParams);

        // 送信 button
        mSendButton = new Button(getContext());
        contentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentLayoutParams.leftMargin = contentLayoutParams.rightMargin = convertDipsToPixels(10.0f);
        mSendButton.setText("送信");
        mSendButton.setOnClickListener(this);
        mSendButton.setId(kButtonIdSend);
        buttonLineLayout.addView(mSendButton, contentLayoutParams);

        linearLayout.addView(buttonLineLayout);

        // 入力ライン
        // 配置
        mInputEditText = new EditTextEx(getContext());
        // Full height below the button row, so the field takes the rest of the screen.
        contentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        contentLayoutParams.leftMargin = contentLayoutParams.rightMargin = convertDipsToPixels(10.0f);
        mInputEditText.setGravity(Gravity.TOP | Gravity.LEFT);
        linearLayout.addView(mInputEditText, contentLayoutParams);

        setContentView(linearLayout, frameLayoutParams);

        // ステータスバーを消す
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // キーボード入力を統合する。
        int imeOption = mInputEditText.getImeOptions();
        // Stops the keyboard from opening its own full-screen extract editor, as it may in
        // landscape, so typing stays in this field.
        imeOption |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        mInputEditText.setImeOptions(imeOption);

        // Read back with the no-extract flag included, so each return-type branch below keeps that
        // flag when it ORs in its action.
        imeOption = mInputEditText.getImeOptions();
        // inputModeの設定
        switch (mInputMode) {
        // These constants are final with constant initializers, so they can serve as case labels.
        // An unknown mode matches no case and leaves the field unchanged, which is 0 on a new
        // dialog.
        case kEditBoxInputModeAny:
            // Any allows several lines of text.
            mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            break;
        case kEditBoxInputModeEmailAddr:
            mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            break;
        case kEditBoxInputModeNumeric:
            // Numeric allows a sign but no decimal point; Decimal adds the point.
            mInputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            break;
        case kEditBoxInputModePhoneNumber:
            mInputModeContraints = InputType.TYPE_CLASS_PHONE;
            break;
        case kEditBoxInputModeUrl:
            mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            break;
        case kEditBoxInputModeDecimal:
            mInputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            break;
        case kEditBoxInputModeSingleLine:
            mInputModeContraints = InputType.TYPE_CLASS_TEXT;
            break;
        }

        if (mIsMultiline) {
            mInputModeContraints |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        // mInputFlagConstraints has not been set yet at this point and is 0 on the first call; the
        // setInputType after the flag switch replaces this value.
        mInputEditText.setInputType(mInputModeContraints | mInputFlagConstraints);

        // An unknown flag matches no case and leaves mInputFlagConstraints unchanged.
        switch (mInputFlag) {
        case kEditBoxInputFlagPassword:
            // Password also sets TYPE_CLASS_TEXT, which gets ORed into the mode bits at the next
            // setInputType.
            mInputFlagConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            break;
        case kEditBoxInputFlagSensitive:
            // Sensitive only turns off suggestions.
            mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            break;
        case kEditBoxInputFlagInitialCapsWord:
            mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
            break;
        case kEditBoxInputFlagInitialCapsSentence:
            mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            break;
        case kEditBoxInputFlagInitialCapsAllCharacters:
            mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
            break;
        }

        // For example, mode 0 with flag 3 gives TYPE_CLASS_TEXT, TYPE_TEXT_FLAG_MULTI_LINE and
        // TYPE_TEXT_FLAG_CAP_SENTENCES together.
        mInputEditText.setInputType(mInputFlagConstraints | mInputModeContraints);

        // returnボタンタイプの設定
        switch (mReturnType) {
        case kKeyboardReturnTypeDefault:
            // デフォルト。特に何もしない。
            mInputEditText.setImeOptions(imeOption | EditorInfo.IME_ACTION_NONE);
            break;

        case kKeyboardReturnTypeDone:
            // Done
            mInputEditText.setImeOptions(imeOption | EditorInfo.IME_ACTION_DONE);
            break;

        case kKeyboardReturnTypeGo:
            // Go
            mInputEditText.setImeOptions(imeOption | EditorInfo.IME_ACTION_GO);
            break;

        case kKeyboardReturnTypeSearch:
            // Search
            mInputEditText.setImeOptions(imeOption | EditorInfo.IME_ACTION_SEARCH);
            break;

        case kKeyboardReturnTypeSend:
            // Send
            mInputEditText.setImeOptions(imeOption | EditorInfo.IME_ACTION_SEND);
            break;

        default:
            // デフォルト。特に何もしない。
            mInputEditText.setImeOptions(imeOption | EditorInfo.IME_ACTION_NONE);
            break;
        }
        // Zero or a negative value means no limit. With a limit of 20, typed or pasted characters
        // beyond the twentieth are dropped. setFilters replaces any filters the field already had.
        if (0 < mMaxLength) {
            InputFilter[] filtersArray = new InputFilter[1];
            filtersArray[0] = new InputFilter.LengthFilter(mMaxLength);
            mInputEditText.setFilters(filtersArray);
        }
    }
}
