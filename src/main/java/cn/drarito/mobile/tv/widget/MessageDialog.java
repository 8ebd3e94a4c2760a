/*
 * Two-button dialog in the NoTitleDialog style with a title, scrollable text and optional old and
 * new password fields. The constructors call initViews and then bindListeners, which sends the OK
 * button to the listener's leftBtnClick and the cancel button to rightBtnClick. An override of
 * initViews must therefore assign both buttons. The text setters return the dialog for chaining,
 * and the show methods choose which of the text and password fields are visible.
 */
package cn.drarito.mobile.tv.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.drarito.mobile.tv.R;

public class MessageDialog extends Dialog {

    public Button cancelButton;
    public Button okButton;
    public TextView titleView;
    public TextView contentView;
    public TextView detailsView;

    public Context context;
    public DialogClickListener listener;
    public EditText oldPasswordEdit;
    public EditText newPasswordEdit;

    public boolean backKeyEnabled = true;
    public boolean passwordMode = false;

    public String inputValue = "0";

    public MessageDialog(Context context, DialogClickListener listener) {
        super(context, R.style.NoTitleDialog);
        this.listener = listener;
        this.context = context;
        initViews();
        bindListeners();
    }

    public MessageDialog(Context context, DialogClickListener listener, boolean passwordMode) {
        super(context, R.style.NoTitleDialog);
        this.listener = listener;
        this.context = context;
        this.passwordMode = passwordMode;
        initViews();
        bindListeners();
    }

    public void initViews() {
        setContentView(R.layout.dialog_layout);
        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content_txt);
        detailsView = findViewById(R.id.tv_details);
        oldPasswordEdit = findViewById(R.id.old_password);
        newPasswordEdit = findViewById(R.id.new_password);

        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());

        okButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancle);
        contentView.setOnClickListener(MessageDialog.this::onContentClick);
    }

    /**
     * Counts taps on the content text since construction; it is never reset.
     */
    public int clickCount = 0;

    private void onContentClick(View v) {
        clickCount += 1;
    }

    public int getClickCount() {
        return clickCount;
    }

    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    public String getNewPasswordText() {
        return newPasswordEdit.getText().toString().trim();
    }

    public EditText getNewPasswordEdit() {
        return newPasswordEdit;
    }

    public String getOldPasswordText() {
        return oldPasswordEdit.getText().toString().trim();
    }

    public EditText getOldPasswordEdit() {
        return oldPasswordEdit;
    }

    /**
     * Compares the trimmed texts, so " abc" and "abc " match, and two empty fields match too.
     */
    public boolean isPasswordMatch() {
        return getOldPasswordText().equals(getNewPasswordText());
    }

    public void setBackKeyEnabled(boolean backKeyEnabled) {
        this.backKeyEnabled = backKeyEnabled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With backKeyEnabled, a back press cancels the dialog, finishes the owning Activity when
        // the context is one, and consumes the key. When it is disabled, or the action is not
        // ACTION_DOWN, the case falls through to default and Dialog's own handling gets the key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (backKeyEnabled) {
                        cancel();
                        if (this.context instanceof Activity) {
                            ((Activity) this.context).finish();
                        }
                        return true;
                    }
                }
            }
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows both password fields in place of the content text; showOldPasswordOnly shows only the
     * first.
     */
    public void showPasswordFields() {
        contentView.setVisibility(View.GONE);
        oldPasswordEdit.setVisibility(View.VISIBLE);
        newPasswordEdit.setVisibility(View.VISIBLE);
    }

    public final void bindListeners() {
        okButton.setOnClickListener(MessageDialog.this::onOkClick);
        cancelButton.setOnClickListener(MessageDialog.this::onCancelClick);
    }

    public void setTitleVisible(boolean b) {
        if (b) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public MessageDialog setCancelText(String cancelText) {
        cancelButton.setText(cancelText);
        return this;
    }

    public MessageDialog setContentText(String contentText) {
        contentView.setText(contentText);
        return this;
    }

    public MessageDialog setOkButtonText(String okText) {
        // Stores the dialog as the OK button's tag, so code holding only the button can reach the
        // dialog.
        okButton.setTag(this);
        okButton.setText(okText);
        return this;
    }

    public MessageDialog setSingleButton(String okText) {
        setOkButtonText(okText);
        // Hidden with GONE, which leaves the OK button as the only action.
        cancelButton.setVisibility(View.GONE);
        return this;
    }

    public MessageDialog setTitleText(String mTitle) {
        titleView.setText(mTitle);
        return this;
    }

    /**
     * Shows the content text and hides both password fields.
     */
    public void showContent() {
        contentView.setVisibility(View.VISIBLE);
        oldPasswordEdit.setVisibility(View.GONE);
        newPasswordEdit.setVisibility(View.GONE);
    }

    public void showOldPasswordOnly() {
        contentView.setVisibility(View.GONE);
        oldPasswordEdit.setVisibility(View.VISIBLE);
        newPasswordEdit.setVisibility(View.GONE);
    }

    /**
     * leftBtnClick is fired by the OK button and rightBtnClick by the cancel button; neither
     * closes the dialog by itself.
     */
    public interface DialogClickListener {
        void leftBtnClick(DialogInterface alertDialog);

        void rightBtnClick(DialogInterface alertDialog);
    }

    private void onOkClick(View v) {
        listener.leftBtnClick(this);
    }

    private void onCancelClick(View v) {
        listener.rightBtnClick(this);
    }
}
