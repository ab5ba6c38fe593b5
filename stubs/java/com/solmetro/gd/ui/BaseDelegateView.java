// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gd.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Base of the library's screens: a vertical layout with the screen's content, its buttons and
 * alerts, and the messages it sends to the library's service.
 */
public abstract class BaseDelegateView extends LinearLayout {

    protected BaseDelegateCallbacks callbacks = new BaseDelegateCallbacks();

    private final DelegateConfig mDelegateConfig;
    private EditText mLastField;
    private Button mSecondaryButton;

    public BaseDelegateView(Context context, DelegateConfig delegateConfig) {
        super(context);
        setOrientation(VERTICAL);
        mDelegateConfig = delegateConfig;
    }

    protected void inflateLayout(int layoutId, ViewGroup root) {
        LayoutInflater.from(getContext()).inflate(layoutId, root, true);
    }

    /**
     * Styles a view by its layout and view name; the stand-in has no style sheets.
     */
    protected void applyStyle(View view, String layoutName, String viewName) {
    }

    protected void applyTheme() {
    }

    protected void applyCustomization() {
    }

    protected void initViews() {
    }

    protected void prepareLayout() {
    }

    protected void finishInit() {
        callbacks.onShow();
    }

    protected void setLastField(EditText field) {
        mLastField = field;
    }

    protected void setSecondaryButton(String text, View.OnClickListener listener) {
        if (mSecondaryButton == null) {
            mSecondaryButton = new Button(getContext());
            addView(mSecondaryButton);
        }
        mSecondaryButton.setText(text);
        mSecondaryButton.setOnClickListener(listener);
    }

    protected void addFooterButton(String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        addView(button);
    }

    protected void showAlert(String title, String message, String buttonText, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setPositiveButton(buttonText, listener).show();
    }

    protected void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void focusField(View view) {
        view.requestFocus();
    }

    protected void sendUiMessage(Message message) {
        DelegateConfig.getInstance().send(message);
    }

    protected void postMessage(Message message) {
        DelegateConfig.getInstance().send(message);
    }

    protected void close() {
        setVisibility(GONE);
        callbacks.onHidden();
    }

    protected void dismiss() {
        close();
    }

    void showPendingError() {
    }

    void onCancel() {
        close();
    }

    void handleBack() {
        onCancel();
    }
}
