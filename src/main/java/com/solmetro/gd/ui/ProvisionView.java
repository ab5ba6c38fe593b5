/*
 * Collects an email address and a 15-character PIN or unlock key spread over three 5-character
 * fields. A complete entry whose checksum is valid becomes a ProvisionRequest, which is sent as UI
 * message 1004. Each field's text watcher checks whether the form is complete and enables the
 * access button to match. The PIN watchers also update the hint and post an advance task when a
 * field reaches five characters. The shared ProvisionController supplies the mode, whether
 * cancelling is allowed, saved credentials and errors. ViewState resets the fields on show and
 * hide, and it saves or restores the text and the focused field through bundles.
 */
package com.solmetro.gd.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solmetro.gd.R;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.enterprise.GDEProvisionUtil;
import com.solmetro.gd.ndkproxy.ui.GDLibraryUI;
import com.solmetro.gd.ndkproxy.ui.LearnMore;
import com.solmetro.gd.service.provision.ProvisionRequest;
import com.solmetro.gd.utils.LocalizedText;
import com.solmetro.gd.utils.UiMessages;
import com.solmetro.gd.utils.UiScreen;

/**
 * Provides a UI component for the user to enter an email address and a
 * 15-character PIN (or unlock key), split over three 5-character fields.
 */
public final class ProvisionView extends BaseDelegateView {

    // View state
    EditText focusedField;

    // View references
    final Button accessButton;
    final EditText emailField;
    final EditText pin1Field;
    final EditText pin2Field;
    final EditText pin3Field;
    private final Button cancelButton;
	private final TextView titleView;
	private final TextView messageView;

	
	// Listeners
	private final OnFocusChangeListener focusListener = new PinFocusChangeListener(this);
	private final OnTouchListener touchListener = new PinTouchListener(this);
	private final OnTouchListener pinTouchListener = new PinTouchForwarder(this);

	// Controller
	ProvisionController settings = ProvisionController.getInstance();
	
    /**
     * @param context The Context the view is running in.
     * @param delegateConfig The configuration passed on to the base view.
     */
    public ProvisionView(Context context, DelegateConfig delegateConfig) {
        super(context, delegateConfig);
        // ViewState's overrides supply this view's show, hide, submit, save, restore and focus
        // handling.
        callbacks = new ViewState();

        // Inflate everything
        inflateLayout(R.layout.gde_provision_view, this);

        // Apply styling
        emailField = (EditText) findViewById(R.id.COM_GOOD_GD_EPROV_EMAIL_FIELD);
        applyStyle(emailField, "gde_provision_view", "COM_GOOD_GD_EPROV_EMAIL_FIELD");
        emailField.setHint(LocalizedText.get("Email Address"));
        
        pin1Field = (EditText) findViewById(R.id.editTextForPin1);
        applyStyle(pin1Field, "gde_provision_view", "editTextForPin1");
        
        pin2Field = (EditText) findViewById(R.id.editTextForPin2);
        applyStyle(pin2Field, "gde_provision_view", "editTextForPin2");
        
        pin3Field = (EditText) findViewById(R.id.editTextForPin3);
        applyStyle(pin3Field, "gde_provision_view", "editTextForPin3");

        // Starts with the empty-PIN hint, which is "Unlock Key" in unlock mode and "PIN"
        // otherwise.
        updatePinHint(true);
        // Update "access" button based on field states
        emailField.addTextChangedListener(new FieldTextWatcher(emailField, null));
        // Each PIN watcher names where focus goes next: first to second, second to third, and the
        // third points at itself. The email watcher has no next view, and it never posts an
        // advance task.
        pin1Field.addTextChangedListener(new FieldTextWatcher(pin1Field, pin2Field));
        pin2Field.addTextChangedListener(new FieldTextWatcher(pin2Field, pin3Field));
        pin3Field.addTextChangedListener(new FieldTextWatcher(pin3Field, pin3Field));

        setLastField(pin3Field);
        pin3Field.setOnKeyListener(new EnterKeyListener(this));

        // Watch for events
        emailField.setOnFocusChangeListener(focusListener);
        pin1Field.setOnFocusChangeListener(focusListener);
        pin2Field.setOnFocusChangeListener(focusListener);
        pin3Field.setOnFocusChangeListener(focusListener);
        
        pin1Field.setOnTouchListener(touchListener);
        pin2Field.setOnTouchListener(touchListener);
        pin3Field.setOnTouchListener(touchListener);
        // Touches on the PIN container go to the PIN field that currently holds the end of the
        // entry.
        findViewById(R.id.COM_GOOD_GD_EPROV_PIN_FIELD).setOnTouchListener(pinTouchListener);

        accessButton = (Button) findViewById(R.id.COM_GOOD_GD_EPROV_ACCESS_BUTTON);
        applyStyle(accessButton, "gde_provision_view", "COM_GOOD_GD_EPROV_ACCESS_BUTTON");
        
        accessButton.setText(LocalizedText.get("OK"));
        accessButton.setOnClickListener(new PrimaryClickListener(this));

        cancelButton = (Button) findViewById(R.id.COM_GOOD_GD_GDE_PROVISION_VIEW_CANCEL_BUTTON);
        applyStyle(cancelButton, "gde_provision_view", "COM_GOOD_GD_EPROV_ACCESS_BUTTON");

        cancelButton.setText(LocalizedText.get("Cancel"));
        cancelButton.setOnClickListener(new CancelClickListener(this));

        titleView = (TextView) findViewById(R.id.gd_application_unlock_title);
        applyStyle(titleView, "gde_provision_view", "gd_application_unlock_title");
        titleView.setText(LocalizedText.get("Application Unlock"));
		// The title and message appear only in unlock mode.
		titleView.setVisibility(settings.isUnlockMode() ? View.VISIBLE : View.GONE);

		messageView = (TextView) findViewById(R.id.gd_application_unlock_message);
        applyStyle(messageView, "gde_provision_view", "gd_application_unlock_message");
		messageView.setText(LocalizedText.get("An unlock key can be obtained from Good Control or from an IT Administrator."));
		messageView.setVisibility(settings.isUnlockMode() ? View.VISIBLE : View.GONE);

		if(!settings.isCancelAllowed()){
            cancelButton.setVisibility(View.GONE);
		}
        
        prepareLayout();
        setSecondaryButton(LocalizedText.get("Learn More"), new SecondaryClickListener(this));

        // Load our persisted settings
        final String email = settings.getSavedEmail();
        final String pin = settings.getSavedPin();

        if (!TextUtils.isEmpty(email)) {
            emailField.setText(email);
        }

        // A saved PIN is used only if it has exactly 15 characters. For example, "ABCDE12345FGHIJ"
        // splits into "ABCDE", "12345" and "FGHIJ". The watchers are already attached, so each
        // setText also refreshes the access button and the hint. It also posts an advance task,
        // because each field is full.
        if (!TextUtils.isEmpty(pin) && pin.length() == 15) {

            pin1Field.setText(pin.substring(0, 5));
            pin2Field.setText(pin.substring(5, 10));
            pin3Field.setText(pin.substring(10, 15));
            // This puts the cursor at the end of the third field and makes that field the one
            // focused when the view is shown.
            pin3Field.setSelection(5);
            focusedField = pin3Field;
        }

        applyCustomization();
		finishInit();
    }


	/**
	 * Only the first PIN field carries a hint. Callers pass whether the whole concatenated PIN is
	 * empty, so the hint goes away as soon as any PIN field has text.
	 */
	private void updatePinHint(final boolean isEmpty){
		if(!isEmpty) {
			pin1Field.setHint("");
		} else {
			String pinFieldHint = (settings.isUnlockMode())? "Unlock Key" : "PIN";
			pin1Field.setHint(LocalizedText.get(pinFieldHint));
		}
	}

    /**
     * Validates the entered PIN and, if its checksum is correct, starts provisioning.
     */
    final void startProvisioning() {
        GDLog.log(16, "Starting provision process...\n");

        final String email = getEmail();
        final String pin = getPin();

        // Nothing happens unless an email is present and the PIN has exactly 15 characters. The
        // inputs and the button are disabled before the checksum is checked, so after an invalid
        // PIN they stay disabled until resetFields runs, for example through onErrorAcknowledged
        // or onShown.
        if (isFormComplete()) {
            emailField.setEnabled(false);
            pin1Field.setEnabled(false);
            pin2Field.setEnabled(false);
            pin3Field.setEnabled(false);
            accessButton.setEnabled(false);

            // if pin checksum is valid, spawn the service
            final boolean pinCheckSumOk = pin.length() == 15 && GDEProvisionUtil.pinChecksumOk(pin);

            if (pinCheckSumOk) {
                // Controller state is reset first. Message 1004 then carries the email and PIN,
                // and the credentials are stored in the controller only after the message is sent.
                settings.reset();
                sendUiMessage(UiMessages.create(1004, new ProvisionRequest(email, pin)));
                settings.storeCredentials(email, pin);
            } else {

                showAlert(LocalizedText.get("Error"),
            		LocalizedText.get("Invalid PIN"),
            		LocalizedText.get("OK"),
                    new InvalidPinDismissListener(this));
            }
        }
    }

    /**
     * Re-enables the inputs and sets the access button from isFormComplete rather than forcing it
     * on, so an incomplete form keeps the button disabled. Focus is cleared from every field,
     * which lets onShown focus the chosen one.
     */
    final void resetFields() {
        emailField.setEnabled(true);
        pin1Field.setEnabled(true);
        pin2Field.setEnabled(true);
        pin3Field.setEnabled(true);
        updateAccessButton();

        emailField.clearFocus();
        pin1Field.clearFocus();
        pin2Field.clearFocus();
        pin3Field.clearFocus();
    }

    final void openLearnMore() {
        // The keyboard is hidden through the remembered field, or through the email field if none
        // has been recorded.
        hideKeyboard(focusedField != null ? focusedField : emailField);
        // Unlock mode opens the unlock Learn More page, and any other mode opens the provisioning
        // page.
        LearnMore.Screen screen = settings.isUnlockMode() ? LearnMore.Screen.LEARN_MORE_UNLOCK_VIEW
                : LearnMore.Screen.LEARN_MORE_PROVISION_VIEW;
        GDLibraryUI.getInstance().openLearnMoreScreen(screen);
    }

    /**
     * This is reached through onCancel. When cancelling is allowed, the controller is reset. The
     * view then closes in unlock mode, or otherwise requests the activation delegation selection
     * screen through message 1019. When cancelling is not allowed, the view just closes.
     */
    final void onAccessPressed() {

        if (settings.isCancelAllowed()) {
            hideKeyboard(emailField);
            settings.reset();
            if (settings.isUnlockMode()) {
				close();
			}
			else{
				sendUiMessage(UiMessages.create(1019, new UiScreen.Request(UiScreen.Type.UI_SCREEN_ACTIVATION_DELEGATION_SELECTION)));
			}

        } else {
            close();
        }
    }

    // Entry points of the view's listeners (PrimaryClickListener, EnterKeyListener,
    // SecondaryClickListener, DialogOkListener).
    static void onPrimaryAction(ProvisionView view) { view.startProvisioning(); }
    static void onSecondaryAction(ProvisionView view) { view.openLearnMore(); }
    static void onDialogOk(ProvisionView view) { view.onErrorAcknowledged(); }

    final String getEmail() {
        return emailField.getText().toString();
    }

    /**
     * Joins the three fields in order, so a partly filled form gives a shorter string. For
     * example, 5, 5 and 3 characters give 13.
     */
    final String getPin() {
    	return new StringBuilder().append(pin1Field.getText()).append(pin2Field.getText()).append(pin3Field.getText()).toString();
    }

    /**
     * Clears the controller state, reports the acknowledgement as message 1009 and re-enables the
     * form for another attempt.
     */
    final void onErrorAcknowledged() {
        settings.reset();
        sendUiMessage(UiMessages.create(1009));
        resetFields();
    }
    
    private void updateAccessButton() {
        accessButton.setEnabled(isFormComplete());
    }

    final boolean isFormComplete() {
        final boolean hasEmail = !TextUtils.isEmpty(getEmail());
        // Both conditions must hold. For example, PIN fields with 5, 5 and 4 characters give 14,
        // so the form is incomplete.
        final boolean hasPin = !TextUtils.isEmpty(getPin()) && getPin().length() == 15;
        return hasEmail && hasPin;
    }

    // Shows the stored error once, if there is one that has not been shown yet.
    @Override
    final void showPendingError() {
        // An alert is shown only when the controller holds an error that is not marked as
        // displayed. The title and message come from the controller.
        if (settings.hasError() && !settings.isErrorDisplayed()) {
            showAlert(settings
            		.getErrorTitle(), settings.getErrorMessage(), LocalizedText.get("OK"),
                new DialogOkListener(this));
        }
    }

    @Override
    final void onCancel() {
        onAccessPressed();
    }

    /**
     * Watches one field. nextView is where focus moves after a PIN field fills, and it is null for
     * the email watcher.
     */
    final class FieldTextWatcher implements TextWatcher {

        private final EditText watchedField;
        private final View nextView;

        private FieldTextWatcher(EditText watchedField, View nextView) {
        	this.watchedField = watchedField;
            this.nextView = nextView;
        }

        /**
         * In touch mode, requestFocus on a view that is not focusable in touch mode does nothing.
         * The flag is turned on just long enough to take focus and then cleared again.
         */
        public final void focusNextField() {
            if (!nextView.isFocusableInTouchMode()) {
                nextView.setFocusableInTouchMode(true);
                nextView.requestFocus();
                nextView.setFocusableInTouchMode(false);
            } else {
                nextView.requestFocus();
            }
        }

        @Override
        public final void afterTextChanged(Editable s) {
        	
			// Email edits skip the hint and advance logic. For the PIN fields, the hint depends on
			// the whole concatenated PIN, not only this field.
			if (watchedField != emailField){ 
				boolean isPinEmpty = TextUtils.isEmpty(getPin());
				updatePinHint(isPinEmpty);
				
				// Only a length of exactly 5 posts the task, so 4 or 6 characters do not. Posting
				// makes it run later on the view's message queue, outside this text-change
				// callback.
				if (s.length() == 5) {
					post(new AutoAdvanceTask(this));
				}
			}
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        	// Every change in any field rechecks the form, which keeps the access button in step
        	// with the text.
        	updateAccessButton();
        }

    }


    private final class ViewState extends BaseDelegateCallbacks {

        @Override
        public final void onShown() {
            super.onShown();
            // Fields are re-enabled and unfocused first. Then the remembered field gets focus, or
            // the email field if none is remembered.
            resetFields();
            focusField(focusedField != null ? focusedField : emailField);

        }

        @Override
        public final void onHidden() {
            super.onHidden();
            resetFields();
        }

        @Override
        public final void onSubmit() {
            super.onSubmit();
            // Submitting runs the same validation and request path as startProvisioning.
            startProvisioning();
        }

        @Override
        public final void saveState(Bundle out) {
            super.saveState(out);

            Editable stateSource;

            // Empty fields are not written. restoreState then reads null for them and leaves those
            // fields unchanged.
            stateSource = emailField.getText();
            if (!TextUtils.isEmpty(stateSource))
                out.putString("email", stateSource.toString());
            stateSource = pin1Field.getText();
            if (!TextUtils.isEmpty(stateSource))
                out.putString("pin1", stateSource.toString());
            stateSource = pin2Field.getText();
            if (!TextUtils.isEmpty(stateSource))
                out.putString("pin2", stateSource.toString());
            stateSource = pin3Field.getText();
            if (!TextUtils.isEmpty(stateSource))
                out.putString("pin3", stateSource.toString());

            // Focus is stored as 1 to 3 for the PIN fields and 0 for anything else, including the
            // email field.
            out.putInt("focus",
                    pin1Field.isFocused() ? 1 :
                    pin2Field.isFocused() ? 2 :
                    pin3Field.isFocused() ? 3 : 0);

        }

        @Override
        public final void restoreState(Bundle state) {
            // A null bundle leaves the fields and focusedField unchanged.
            if (state != null) {
                String stateSource;

                stateSource = state.getString("email");
                if (!TextUtils.isEmpty(stateSource)) {
                    emailField.setText(stateSource);
                    // The cursor is placed at the end of each restored value.
                    emailField.setSelection(stateSource.length());
                }
                stateSource = state.getString("pin1");
                if (!TextUtils.isEmpty(stateSource)) {
                    pin1Field.setText(stateSource);
                    pin1Field.setSelection(stateSource.length());
                }
                stateSource = state.getString("pin2");
                if (!TextUtils.isEmpty(stateSource)) {
                    pin2Field.setText(stateSource);
                    pin2Field.setSelection(stateSource.length());
                }
                stateSource = state.getString("pin3");
                if (!TextUtils.isEmpty(stateSource)) {
                    pin3Field.setText(stateSource);
                    pin3Field.setSelection(stateSource.length());
                }

                // A missing value or 0 maps to the email field, which matches the encoding in
                // saveState.
                switch(state.getInt("focus", 0)) {
                case 1:
                    focusedField = pin1Field;
                    break;
                case 2:
                    focusedField = pin2Field;
                    break;
                case 3:
                    focusedField = pin3Field;
                    break;
                default:
                    focusedField = emailField;
                }

            }
        }

		@Override
        public final void restoreFocus() {
            super.restoreFocus();

            // Records which field actually has focus after the base restore. If no PIN field has
            // it, the email field is assumed.
            if (pin1Field.isFocused()) {
                focusedField = pin1Field;
            } else if (pin2Field.isFocused()) {
                focusedField = pin2Field;
            } else if (pin3Field.isFocused()) {
                focusedField = pin3Field;
            } else {
                focusedField = emailField;
            }
        }

    }

}
