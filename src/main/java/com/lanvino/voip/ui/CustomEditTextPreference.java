/*
 * Extends the platform EditTextPreference so a settings entry checks typed text against a rule
 * chosen with setPreferenceValidatonMethod, and draws its title and summary in colors read from
 * XML. When the dialog closes with OK, onDialogClosed trims the text and asks validateString for
 * an error message. It stores the text through setText, and on error it restores the value saved
 * by showDialog and reopens the dialog with the rejected input. setText also rewrites the summary
 * and masks a few secret keys. getView rebuilds the row each time, so onBindView recolors it for
 * the current enabled state.
 */
package com.lanvino.voip.ui;

import java.lang.reflect.Field;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.briaccs.voip.R;

public class CustomEditTextPreference extends EditTextPreference {

	/**
	 * Picks which branch of validateString runs. eNotDefined, the default, only logs an error and
	 * accepts any text.
	 */
	public enum EPreferenceValidationMethod {
		  eNotDefined
		, eNickname
		, eDisplayName
		, eUserName
		, ePassword
		, eDomain
		, eOutboundProxy
		, eAuthName
		, eVoiceMail
		, eStrRegInterval
		, eStunServer
		, eRtpPortInterval
		, eTailLenInterval
		, eKeepAliveInterval
		, eXmppPriority
		, ePublishSubscribeRefresh
		, eQosSipDscpValue
		, eQosRtpDscpValue
		, eDnsServer
		, eChairPIN
	}
	
	private EPreferenceValidationMethod mPreferenceValidatonMethod = EPreferenceValidationMethod.eNotDefined;
	
	/**
	 * Colors from the XML attributes. -1 means not set, and in that case onBindView leaves the
	 * TextView's own color in place.
	 */
	private int mTitleTextColor = -1;
	private int mTitleTextColorDisabled = -1;
	private int mSummaryTextColor = -1;
	private int mSummaryTextColorDisabled = -1;
	
	/**
	 * mEnteredText is the trimmed text from the last OK press. mLastGoodValue is the text captured
	 * when the dialog was last opened and is used to roll back a rejected entry.
	 */
	private String mEnteredText;
	private String mLastGoodValue;
	
	/**
	 * This constructor reads no attributes, so all four colors stay -1 and the input type is left
	 * as the base class sets it.
	 */
	public CustomEditTextPreference(Context context) {
		super(context);
		
		// If policy data leakage enforce - block Copy/paste function
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
        	// The dialog's EditText is handed to MdmUtils only when both checks pass; otherwise
        	// copy and paste behave normally.
        	EditText editText = getEditText();
        	MdmUtils.blockCopyPasteOnEditText(editText);
        }
		
	}

	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeTextColorValues(context, attrs);
		
		// If policy data leakage enforce - block Copy/paste function
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
        	// Disable Copy/paste on EditText widget of Preference  
        	EditText editText = getEditText();
        	MdmUtils.blockCopyPasteOnEditText(editText);
        }
	}

	public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeTextColorValues(context, attrs);
		
		// If policy data leakage enforce - block Copy/paste function
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
        	EditText editText = getEditText();
        	MdmUtils.blockCopyPasteOnEditText(editText);
        }
	}

	/**
	 * Returning false means the base class writes nothing to SharedPreferences when the text
	 * changes, so the value lives only in this object unless other code saves it.
	 */
	@Override
	protected boolean shouldPersist() {
		return false;
	}
	
	/**
	 * Dependents follow only the enabled state, not whether the text is empty as in the base
	 * class.
	 */
	@Override
	public boolean shouldDisableDependents() {
		return !isEnabled();
	}

	/**
	 * Walks up from the EditText to fixed ancestors: the direct parent, then three and five levels
	 * above it. It keeps their left and right padding and clears the top and bottom. This assumes
	 * the dialog is already showing, so the ancestors exist.
	 */
	private void _makeMoreRoomForEditText() {
		EditText editText = getEditText();
		View parent = (View)editText.getParent();
		View parent2 = (View)((View)parent.getParent()).getParent();
		View parent3 = (View)((View)parent2.getParent()).getParent();
	
		
		int paddingLeft = editText.getPaddingLeft();
		int paddingRight = editText.getPaddingRight();
		
		editText.setPadding(paddingLeft, 0, paddingRight, 0);
		
		paddingLeft = parent.getPaddingLeft();
		paddingRight = parent.getPaddingRight();
		parent.setPadding(paddingLeft, 0, paddingRight, 0);
		// parent2 reuses parent's left and right padding values, not its own.
		parent2.setPadding(paddingLeft, 0, paddingRight, 0);
		
		paddingLeft = parent3.getPaddingLeft();
		paddingRight = parent3.getPaddingRight();
		parent3.setPadding(paddingLeft, 0, paddingRight, 0);
		
		View parent4 = ((ViewGroup)parent3).getChildAt(0);
		paddingLeft = parent4.getPaddingLeft();
		paddingRight = parent4.getPaddingRight();
		// The first child of the outermost ancestor gets 3 pixels of top and bottom padding
		// instead of 0.
		parent4.setPadding(paddingLeft, 3, paddingRight, 3);
	}
	
	
	private void initializeTextColorValues(Context context, AttributeSet attrs) {
		// text colors and input type from the XML attributes
		TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.CustomEditTextPreference);
		// Attribute indexes 0 to 3 are the title color, disabled title color, summary color and
		// disabled summary color, in that order.
		mTitleTextColor = tArray.getColor(0, -1);
		mTitleTextColorDisabled = tArray.getColor(1, -1);
		mSummaryTextColor = tArray.getColor(2, -1);
		mSummaryTextColorDisabled = tArray.getColor(3, -1);
		
		// Index 4 names a constant on android.text.InputType, such as "TYPE_CLASS_NUMBER".
		// Reflection reads its int value and applies it to the EditText. A name that is unknown or
		// not accessible leaves the input type unchanged.
		String inputTypeValue = tArray.getString(4);
		if (inputTypeValue != null && !"".equals(inputTypeValue)) {
			try {
				Field fid = Class.forName("android.text.InputType").getField(inputTypeValue);
				int inputTypeFieldValue = fid.getInt(null);
				getEditText().setInputType(inputTypeFieldValue);
			} catch (Exception e) {
				//silently ignore
			}			
		}
		
		// The TypedArray has to be recycled after the last read.
		tArray.recycle();
	}

	
	/**
	 * Sets the enabled flag on the view and, recursively, on every descendant. The reverse loop
	 * order has no effect on the result.
	 */
	private void setEnabledStateOnViews(View v, boolean enabled) {
		v.setEnabled(enabled);
		if (v instanceof ViewGroup) {
			ViewGroup vg = ((ViewGroup) v);
			for (int i = vg.getChildCount() - 1; i >= 0; i--)
				setEnabledStateOnViews(vg.getChildAt(i), enabled);
		}
	}

	
	
	
	/**
	 * Returns null when the text is accepted or the method has no check; otherwise it returns a
	 * localized message for the toast. In several branches an empty string that fails the
	 * validator still returns null, so clearing those fields is allowed.
	 */
	private String validateString( String str ) {
		String validationErrorString = null;
		switch ( mPreferenceValidatonMethod ) {
		case eUserName:
			if(!Validator.isValidUserName(str)){
				if(TextUtils.isEmpty(str)) return null;
				validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tEnteredUserNameIsNotCorrect1);
			}
			break;
		case ePassword:
			// no checks for passwords
			break;
		
		case eDisplayName:
			if(!Validator.isValidDisplayName(str)) 	{
				if(TextUtils.isEmpty(str)) return null;
				validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tEnteredDisplayNameIsNotCorrect);
			}
			break;
			
		case eNickname:
			if (!Validator.isValidNickname(str)) {
				validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tEnteredNicknameIsNotCorrect);
			}
			break;	
			
		case eStunServer:	
		case eDomain:
			if (!Validator.isValidIpAddress(str) && 
				!Validator.isValidHostName(str) &&
				!Validator.isValidIPAddressPortCombination(str) &&
				!Validator.isValidHostPortCombination(str)) 
			{
				// Empty server text is accepted. A non-empty value passes as a bare IP, a host
				// name, or either one with a port.
				if ( TextUtils.isEmpty( str ) ) {
					return null;
				}
				validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tEnteredServerAddressIsNotCorrect1);
			}
			break;	
		
		case eOutboundProxy:
			if (!Validator.isValidIpAddress(str) && 
				!Validator.isValidHostName(str) &&
				!Validator.isValidIPAddressPortCombination(str) &&
				!Validator.isValidHostPortCombination(str)) 
			{
				if ((TextUtils.isEmpty(str))) {
					return null;
				}
				validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tEnteredServerAddressIsNotCorrect1);
			}
			break;
			
		case eAuthName:
			if (!Validator.isValidAuthName(str))
			{
				if ((TextUtils.isEmpty(str))) {
					return null;
				}
				validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tEnteredUserNameIsNotCorrect1);
			}
			break;
			
		case eVoiceMail:
			if (!Validator.isValidPhoneNumber(str))
			{
				if ((TextUtils.isEmpty(str))) {
					return null;
				}
				validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tPhoneNumberIncorrect);
			}			
			break;
			
		case eStrRegInterval:
			if (!Validator.isValidRegistrationInterval(str))
			{
				validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tRegIntervalIncorrect);
			}			
			break;
		case eNotDefined:
			Log.e("CustEditTxtPref", "Undefined EPreferenceValidationMethod, not initialized");
			break;
		case eRtpPortInterval:
			// Unlike the fields above, an empty RTP port is an error. The message is formatted
			// with the bounds 1024 and 65535.
			if (!TextUtils.isEmpty(str) && Validator.isValidRtpPort(str)) {
				break; 
			} 
			validationErrorString = String.format(LocalString.getStr(com.solmetro.gd.R.string.tRTPPortStartNumberIncorrect), 1024, 65535);
			break;
			
		case eTailLenInterval:
			// Empty text is rejected here too. The message is filled with 0 and 1000.
			if (!TextUtils.isEmpty(str) && Validator.isValidInteger(str, 0, 1000)) {
				break;
			}
			validationErrorString = String.format(LocalString.getStr(com.solmetro.gd.R.string.tECTailStartNumberIncorrect), 0, 1000);
			break;
		case eKeepAliveInterval:
			// These numeric branches pass empty text straight to the validator, so whether empty
			// is accepted depends on Validator.
			if (!Validator.isValidInteger(str, 0, Integer.MAX_VALUE))
			{
				validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tKeepAliveIntervalIncorrect);
			}			
			break;			
		case eXmppPriority:
			if (!Validator.isValidInteger(str, 0, Integer.MAX_VALUE))
			{
				validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tNumberIncorrect);
			}			
			break;	
			
		case ePublishSubscribeRefresh:
			if (!Validator.isValidInteger(str, 30, Integer.MAX_VALUE))
			{
				validationErrorString = String.format(LocalString.getStr(com.solmetro.gd.R.string.tPublishSunscribeRefreshNumberIncorrect), 30);
			}			
			break;	
			
		case eQosSipDscpValue:
			if (!Validator.isValidInteger(str, 0, 56))
			{
				validationErrorString = String.format(LocalString.getStr(com.solmetro.gd.R.string.tValueIncorrect), 0, 56);
			}			
			break;
			
		case eQosRtpDscpValue:
			if (!Validator.isValidInteger(str, 0, 56))
			{
				validationErrorString = String.format(LocalString.getStr(com.solmetro.gd.R.string.tValueIncorrect), 0, 56);
			}			
			break;
			
		
		case eDnsServer:
			// An empty DNS server is accepted; any other text has to be an IP address.
			if ( ! TextUtils.isEmpty(str) ) {
				if ( !Validator.isValidIpAddress(str)) {
					validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tDnsServerValueIncorect);
				}
			}			
			break;
			
			
		case eChairPIN:
			if ( ! TextUtils.isEmpty(str) ) {
				// Only the length is checked. For example, "123" (3 characters) and "12345678901"
				// (11 characters) are rejected, and an empty PIN is accepted.
				if (( str.length() < 4 ) || ( str.length() > 10 )) {
					validationErrorString = LocalString.getStr(com.solmetro.gd.R.string.tChairmanPinValueIncorect);
				}
			}			
			break;
			
		default:
			Log.e("CustEditTxtPref", "Not expected EPreferenceValidationMethod, " + "mPreferenceValidatonMethod = " + mPreferenceValidatonMethod);
			break;
		}
		
		return validationErrorString;
	}

	/**
	 * Always creates and binds a fresh view, so onCreateView() and onBindView()
	 * are called every time the preference is shown.
	 */
	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = onCreateView(parent);
		onBindView(view);
		return view;
	}
	
	// binds title and summary, applying the custom text colors
	@Override
	protected void onBindView(View view) {
		
		// The title and summary ids come from the platform's internal R class through reflection.
		// If that fails, both stay -1, findViewById finds nothing, and both blocks below are
		// skipped.
		int android_r_id_title = -1;
		int android_r_id_summary = -1;
		try {
			Class androidRIdClass = Class.forName("com.android.internal.R$id");
			android_r_id_title = (Integer)androidRIdClass.getField("title").get(null);
			android_r_id_summary = (Integer)androidRIdClass.getField("summary").get(null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		TextView android_title = (TextView) view.findViewById( android_r_id_title );
        if (android_title != null) {
	        android_title.setText(getTitle());
        	if (isEnabled()) {
                if (mTitleTextColor != -1) {
                	android_title.setTextColor(mTitleTextColor);
                }
        	} else {
                if (mTitleTextColorDisabled != -1) {
                	android_title.setTextColor(mTitleTextColorDisabled);
                }
        	}
		}
		
        TextView summary = (TextView)view.findViewById(android_r_id_summary);
        if (summary != null) {
            // An empty summary hides the TextView entirely rather than leaving a blank line.
            if (!TextUtils.isEmpty(getSummary())) {
            	if (summary.getVisibility() != View.VISIBLE) {
            		summary.setVisibility(View.VISIBLE);
            	}
                summary.setText(getSummary());
            }
            else {
            	if (summary.getVisibility() != View.GONE) {
            		summary.setVisibility(View.GONE);
            	}
            }
            
        	if (isEnabled()) {
                if (mSummaryTextColor != -1) {
                    summary.setTextColor(mSummaryTextColor);
                }
            } else {
                if (mSummaryTextColorDisabled != -1) {
                	summary.setTextColor(mSummaryTextColorDisabled);
                }
            }
        }
        
		// Applied last, so the enabled state cascades to every child after the colors are set.
		if (getShouldDisableView()) {
			setEnabledStateOnViews(view, isEnabled());
		}
	}
	
	@Override
	protected void onDialogClosed( boolean positiveResult ) {
		super.onDialogClosed( positiveResult );
		
		if ( positiveResult ) {
			// The text is trimmed before it is validated and stored, so "  abc " is checked and
			// saved as "abc".
			mEnteredText = getText().toString().trim();
			String strInvalidPart = validateString( mEnteredText );
			Log.d("CustEditTxtPref", "OnDialogClosed()");
			// The entered text is stored before the error check, so setText updates the summary
			// even for a value that is about to be rolled back.
			setText( mEnteredText );

			if (strInvalidPart != null) { // if entered value is incorrect, show toast with
											// meaningful information (to user) and again
											// open dialog for change
				CustomToast.makeCustText( getContext(), strInvalidPart, Toast.LENGTH_LONG ).show();
				// Restores the value from before the dialog opened, then reopens the dialog with
				// the rejected text so the user can correct it. showDialog runs after the restore,
				// so it captures the good value again.
				setText(mLastGoodValue);
				openDialog(mEnteredText);
			}
		}
	}
	
	/**
	 * Opens the dialog and then overwrites the EditText content. The order matters because the
	 * base class fills the field with the stored text when the dialog opens.
	 */
	public void openDialog(String oldText){
		showDialog(null);
		EditText et = getEditText();
		et.setText(oldText);
	}
	
	public void setPreferenceValidatonMethod(EPreferenceValidationMethod mPreferenceValidatonMethod) {
		this.mPreferenceValidatonMethod = mPreferenceValidatonMethod;
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// The value is captured before the base class shows the dialog, so a rejected OK can roll
		// back to it.
		mLastGoodValue = getText();
		super.showDialog(state);
		// The padding changes run only after super.showDialog has built the dialog's view
		// hierarchy, and only when both device checks pass.
		if (Utils.isHTCWildfire() && (Utils.getApiLevel() == android.os.Build.VERSION_CODES.FROYO)) {
			_makeMoreRoomForEditText();
		}
	}
	
	@Override
	public void setText(String text) {
		super.setText(text);
		
		String key = getKey();
		// For these four keys, the summary shows eight asterisks instead of the text, or the
		// empty-preference string when there is no text.
		if (TextUtils.equals(key, LocalString.getStr(com.solmetro.gd.R.string.Password_PrefKey))
				|| TextUtils.equals(key, LocalString.getStr(com.solmetro.gd.R.string.LdapPassword_PrefKey))
				|| TextUtils.equals(key, LocalString.getStr(com.solmetro.gd.R.string.ChairmanPin_PrefKey))
				|| TextUtils.equals(key, LocalString.getStr(com.solmetro.gd.R.string.IMAPSyncPassword_PrefKey))) {
			// For passwords either display dots or nothing.
			setSummary(TextUtils.isEmpty(text) ? LocalString.getStr(com.solmetro.gd.R.string.tEmptyPreference) : "********");
		} else if (TextUtils.equals(key, LocalString.getStr(com.solmetro.gd.R.string.DisplayName_PrefKey))) {
			setSummary(TextUtils.isEmpty(text) ? LocalString.getStr(com.solmetro.gd.R.string.tEmptyDisplayNamePreference) : text);
		} else if (TextUtils.equals(key, LocalString.getStr(com.solmetro.gd.R.string.UserName_PrefKey))) {
			setSummary(TextUtils.isEmpty(text) ? LocalString.getStr(com.solmetro.gd.R.string.tEmptyUsernamePreference) : text);
		} else {
			// Any other key shows its text as the summary, or the empty-preference string, which
			// here is read through getContext() rather than LocalString.
			setSummary(TextUtils.isEmpty(text) ? getContext().getString(com.solmetro.gd.R.string.tEmptyPreference) : text);
		}
	}
	
}
