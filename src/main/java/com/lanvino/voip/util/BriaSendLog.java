/*
 * Drives the user flow for collecting and uploading application logs. uploadFile shows a
 * confirmation dialog, and on Yes it writes device, network, settings, provisioning and account
 * details to the log, closes the log files, starts a SendLog upload with this object as observer
 * and shows a cancellable progress dialog. The upload reports back through the ISendLogObserver
 * callbacks, which update or dismiss the progress dialog and then show a result dialog, or a
 * status bar message when the activity is gone. The two dialog fields are shared by all these
 * paths, and the activity lifecycle methods dismiss both.
 */
package com.lanvino.voip.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.ISendLogObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SendLog;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;

public class BriaSendLog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener, ISendLogObserver
{
    private Activity ctx;
    private IUIController uictrl;
    private ISendLogObserver slobsrvr;
    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;
    private SendLog mSendLog;
    private String httpUserAgent;
    /**
     * False while a result dialog is waiting for OK; showLogSuccess uses it to bring such a dialog
     * back.
     */
    private boolean mLogShown = false;
    private IStBarUICtrlEvents stbar;
	/**
	 * Set when either button of the upload confirmation dialog is pressed and never reset.
	 */
	private boolean mAlertDialogButtonTriggered;
    /**
     * Value of FeatureSimplifiedClientLog, read only by the four-argument constructor; stays false
     * otherwise.
     */
    private boolean mFeatureSimplifiedCL = false;
    /**
     * True only when a simplified log was requested and the feature is on; it picks the SendLog
     * mode and whether customer parameters are passed.
     */
    private boolean mSendSimplified = false;

    public BriaSendLog(Activity activity, IUIController uiController, IStBarUICtrlEvents statusBar)
    {
        ctx = activity;
        uictrl = uiController;
        slobsrvr = this;
        stbar = statusBar;
        ISettingsUiCtrlActions settings=uictrl.getSettingsUICBase().getUICtrlEvents();
        // The branded user agent is resolved once here and passed to every SendLog that uploadFile
        // creates.
        httpUserAgent=LocalString.getBrandedString(settings.getStr(ESetting.HttpUserAgent));
        
    }

    public BriaSendLog(Activity activity, IUIController uiController, IStBarUICtrlEvents statusBar, boolean sendSimplified)
    {
        this(activity, uiController, statusBar);

		ISettingsUiCtrlActions settings= uictrl.getSettingsUICBase().getUICtrlEvents();
		mFeatureSimplifiedCL = settings.getBool(ESetting.FeatureSimplifiedClientLog);
 
		// Example: a request for a simplified log with the feature setting off gives false, so a
		// normal log is sent.
		mSendSimplified = sendSimplified && mFeatureSimplifiedCL;

    }
    
    /**
     * Does nothing when no dialog is held; otherwise it dismisses the dialog if visible and always
     * drops the reference.
     */
    private void dismissAlertDialog() {

		if (mAlertDialog != null) {
			if (mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			}
			mAlertDialog = null;
		}

	}
    
    private void dismissProgressDialog() {

        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }

    }
    
    /**
     * Collects the name and settings array for every group that printSettings accepts and that has
     * at least one setting, in the order of ESettingGroup.values().
     */
    private static ArrayList<Pair<String, ESetting[]>> getAllSettingsByGroups(ISettingsUiCtrlActions aSettingsController) {
		ArrayList<Pair<String, ESetting[]>> allSettings = new ArrayList<Pair<String, ESetting[]>>();

		for (ESettingGroup g : ESettingGroup.values()) {
			if (printSettings(g, aSettingsController)) {
				String groupName = g.name();
				ESetting[] groupSettings = aSettingsController.getSettingsByGroup(g);
				if (groupSettings != null && groupSettings.length != 0) {
					allSettings.add(new Pair<String, ESetting[]>(groupName, groupSettings));
				}
			}
		}
		return allSettings;
	}

	/**
	 * Dumps all settings into Log.d file.
	 * 
	 * @param aSettingsController
	 */
	public static void logSettingsToLog(ISettingsUiCtrlActions aSettingsController) {		
		ArrayList<Pair<String, ESetting[]>> groups = BriaSendLog.getAllSettingsByGroups(aSettingsController);
		StringBuilder sbSettingsLog = new StringBuilder(100);
		if (groups != null && !groups.isEmpty()) {
			for (Pair<String, ESetting[]> pair : groups) {
				String groupName = pair.first;
				ESetting[] settings = pair.second;
				// split into words
				if (!TextUtils.isEmpty(groupName)) {
					// Inserts a space before each capital letter that follows another character,
					// so VideoCodecSettings becomes Video Codec Settings; matches do not overlap,
					// so ABC becomes A BC.
					groupName = groupName.replaceAll("(.)(\\p{Lu})", "$1 $2");
				}

				if (settings != null && settings.length > 0) {
					// print group name
					if (!TextUtils.isEmpty(groupName)) {
						sbSettingsLog.append("--- " + groupName + " ---");
						sbSettingsLog.append("\n");
					}
					
					// print all settings
					for (ESetting setting : settings) {
						if (setting.ordinal() == ESetting.GuiVisibilities.ordinal()) {
							// skip visibilities
							continue;
						}

						String settingName = setting.name();
						SettingValue settingValue = aSettingsController.getSettingValue(setting);
						String settingValueStr = "";
						if (null != settingValue) {
							settingValueStr = settingValue.toString();
						}
						
						// Remove password from info
						if (null != settingName) {
							// A value is masked when the name contains Password but neither Clear
							// nor Remember and the value is not empty, so an empty password is
							// still logged as empty.
							if (settingName.contains("Password")) { 
								if ( !settingName.contains("Clear") && !settingName.contains("Remember")){
									if (!TextUtils.isEmpty(settingValueStr)) {
										settingValueStr = "****** ";
									}
								}
							}
						} 
						
						// log values
						sbSettingsLog.append("[Info] " + settingName + ":\t\t" + settingValueStr);
						sbSettingsLog.append("\n");
					}

				}
			}
		}
		
		String settings = sbSettingsLog.toString();
        // The same text goes to the normal log and, at info level, to the simplified log.
        Log.d(settings);
        Log.printlnSimplified(android.util.Log.INFO, "", settings);
	}
	
	/**
	 * Decides whether a group is dumped: groups in the first case list are always left out,
	 * feature-dependent groups follow their feature flag or a non-empty URL setting, and any group
	 * not named in the switch is included.
	 */
	private static boolean printSettings(ESettingGroup aGroup, ISettingsUiCtrlActions aSettingsController) {
		boolean result = true;
		switch (aGroup) {
			case AppFeatures:
			case GlobalSettings:
			case SipExtSettings:
			case HttpSettings:
			case AccountsSettings:
			case AccountsData:
			case AccountTemplatesData:
			case HelpSettings:
			case CommLogData:
			case LicenseSettings:
			case LicenseData:
			case MarketLicenseData:
			case Billing:
			case TravStrategySettings:
			case EulaSettings:
			case EulaData:
			case OtherData:
			case Test:
			case TravStrategyData:
				result = false;
				break;
			case ProvisioningSettings:
				result = aSettingsController.getBool(ESetting.FeatureProvisioning);
				break;
			case ItspSettings:
				result = aSettingsController.getBool(ESetting.FeatureItsp);
				break;
			case MessagingSettings:
				result = aSettingsController.getBool(ESetting.FeatureImps);
				break;
			case VideoSettings:
			case VideoCodecSettings:
				result = aSettingsController.getBool(ESetting.FeatureVideo);
				break;				
			case BroadWorksData:
				result = aSettingsController.broadWorksEnabled();
				break;
			case GenbandData:
				result = aSettingsController.genbandEnabled();
				break;
			case RogersData:
				result = !TextUtils.isEmpty(aSettingsController.getStr(ESetting.RogersPortalApiBaseURL));
				break;
			case PhytterData:
				result = !TextUtils.isEmpty(aSettingsController.getStr(ESetting.PhytterRegisterUrl));
				break;

			case LdapSettings:
			case LdapMapListData:
				result = aSettingsController.ldapEnabled();
				break;
		}
		return result;
	}

    private void showProgressDialog(Context context)
    {
        mProgressDialog = new ProgressDialog(context)
        {
            @Override
            public void onDetachedFromWindow()
            {
                Log.d("BriaSendLog", "onDetachedFromWindow called");
                // Clears the field when the window goes away. Later callbacks such as
                // OnSendLogArchiveCreated then treat the dialog as gone.
                mProgressDialog = null;
            }
        };

        mProgressDialog.setMessage(LocalString.getStr(R.string.msgPreparingLogProgress));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        // Cancel, dismiss and the Cancel button all report to this object, so onCancel and onClick
        // can stop the upload.
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog.setOnDismissListener(this);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocalString.getStr(R.string.tCancel), this);
        mProgressDialog.show();
    }


    @Override
    public void OnSendLogArchiveCreated()
    {
        // The dialog may already be gone after window detachment or a lifecycle dismissal, in
        // which case the message update is skipped.
        if (mProgressDialog != null)
            mProgressDialog.setMessage(LocalString.getStr(R.string.msgSendingLogProgress));
    }


    @Override
    public void OnSendLogArchiveCreationFailed()
    {
        dismissProgressDialog();
        createNotificationDialog(LocalString.getStr(R.string.tSendingLogFailureTitle),
                LocalString.getStr(R.string.msgPreparingLogFailed));
    }

    //cancelled
    @Override
    public void OnSendLogCanceled()
    {
        Log.d("BriaSendLog", "Send log cancelled");
        createNotificationDialog(LocalString.getStr(R.string.tSendingLogTitle),
                LocalString.getStr(R.string.msgSendingLogCancelled));
    }


    @Override
    public void OnSendLogFailed()
    {
        OnSendLogFailed(null);
    }

    @Override
    public void OnSendLogFailed(String archiveFileName)
    {
        dismissProgressDialog();

        // A non-empty archiveFileName is shown verbatim as the message; null or empty falls back
        // to the generic failure text.
        String msg = (archiveFileName == null || archiveFileName.length() == 0) ? LocalString.getStr(R.string.msgSendingLogFailure)
                                                                                : archiveFileName;

        createNotificationDialog(LocalString.getStr(R.string.tSendingLogFailureTitle), msg);
    }

    @Override
    public void OnSendLogSuccess(String aFileName)
    {
        Spanned msg = Html.fromHtml(String.format(LocalString.getStr(R.string.msgSendingLogSuccess), aFileName));

        // When the simplified log feature is on but this send was a normal one, a different
        // success text is used with the same file name.
        if (mFeatureSimplifiedCL && !mSendSimplified) {
        	 msg = Html.fromHtml(String.format(LocalString.getStr(R.string.msgSendingLogSuccessNoSimplified), aFileName));
        }
        
        if (mProgressDialog != null)
            dismissProgressDialog();

        createNotificationDialog(LocalString.getStr(R.string.tSendingLogSuccessTitle), msg.toString());
    }
    
    /**
     * Both lifecycle methods drop both dialogs; a result dialog dismissed here is not re-shown by
     * showLogSuccess, because the reference is gone.
     */
    public void activityPaused()
    {
    	dismissProgressDialog();
    	dismissAlertDialog();
    }

    public void activityStopped()
    {
    	dismissProgressDialog();
    	dismissAlertDialog();
    }
    
    public void createNotificationDialog(String title, String message)
    {
        // Without a live activity the result can't be shown as a dialog, so it is posted as an
        // urgent status bar message instead, and mAlertDialog and mLogShown keep their values.
        if (ctx != null && !ctx.isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title).setMessage(message).setCancelable(false)
                    .setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                            mAlertDialog = null;
                            mLogShown = true;
                        }
                    });

            mAlertDialog = builder.create();
            mAlertDialog.show();
            // Marked unseen until OK is pressed in the listener above.
            mLogShown = false;
        }
        else
        {
            stbar.sendNewUrgentMsg(title, message, StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY);
        }
    }
    
    public boolean isAlertDialogButtonTriggered() {
    	return mAlertDialogButtonTriggered;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Stops the upload only when the cancelled dialog is a progress dialog and an upload has
        // been created.
        if (dialog instanceof ProgressDialog && mSendLog != null)
            mSendLog.cancel();

        Log.d("BriaSendLog", "onCancel called");
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Compared by reference with the current field; once onDetachedFromWindow has cleared it,
        // a late click matches nothing.
        if (dialog == mProgressDialog)
        {
            if (which == DialogInterface.BUTTON_NEGATIVE && mSendLog != null)
                mSendLog.cancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Log.d("BriaSendLog", "onDismiss called");
    }

    /**
     * Swaps in a new activity, which createNotificationDialog then uses for result dialogs and
     * uploadFile uses for its confirmation dialog.
     */
    public void setActivityContext(Activity activity)
    {
        ctx = activity;
    }

    /**
     * Shows again a result dialog the user has not yet acknowledged: a showing dialog is hidden
     * and shown again, and a hidden one is simply shown.
     */
    public void showLogSuccess()
    {
        if (!mLogShown)
        {
            if (mAlertDialog != null && mAlertDialog.isShowing())
            {
                mAlertDialog.hide();
                mAlertDialog.show();
            }

            if (mAlertDialog != null && !mAlertDialog.isShowing()) mAlertDialog.show();
        }
    }

    public boolean uploadFile()
    {
        Log.d("BriaSendLog", "uploadFile() start");
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(LocalString.getStr(R.string.tSendingLogTitle))
               .setMessage(LocalString.getStr(R.string.msgSendingLog))
               .setCancelable(false)
               .setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface aDialog, int aID)
                   {
                       // These diagnostics are written before the log files are closed further
                       // down.
                       LogUtils.logGeneralInfo();
                       LogUtils.logBaseNetworkInfo();
                       ISettingsUiCtrlActions settings = uictrl.getSettingsUICBase().getUICtrlEvents();
                       LogUtils.logAppSettingsToSimplifiedClientLog();
                       logSettingsToLog( settings );
                       uictrl.getProvisioningUICBase().getUICtrlEvents().logLastProvisioningResponse();

                       // also log all account informations
                       LogUtils.logAllAccounts(uictrl.getAccountsUICBase().getUICtrlEvents().getAccounts());

                       Account acc = uictrl.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
                       // Without a primary account the upload uses the fixed names default and
                       // domain.
                       String accName = acc == null ? "default" : acc.getUserName();
                       String domainName = acc == null ? "domain" : acc.getDomain();

                       mSendLog = new SendLog(accName, domainName, httpUserAgent, mSendSimplified);
                       // slobsrvr is this object, so upload results arrive at the On... callbacks
                       // above.
                       mSendLog.setObserver(slobsrvr);

					   // Customer post parameters are read from settings only for a simplified
					   // log.
					   if (mSendSimplified) {
							String customerUrl = settings.getStr(ESetting.LogCustomerPostUrl);
							String customerDomain = settings.getStr(ESetting.LogCustomerDomain);
							String customerUser = settings.getStr(ESetting.LogCustomerUser);
							String customerUsername = settings.getStr(ESetting.LogCustomerPostUsername);
							String customerPassword = settings.getStr(ESetting.LogCustomerPostPassword);
							mSendLog.setParams4SimplifiedLog(customerUrl, customerDomain, customerUser,
									customerUsername, customerPassword);
					   }
				
                       // The progress dialog is shown before sendLog, so callbacks that arrive
                       // during the upload can update or dismiss it.
                       showProgressDialog(ctx);
                       Log.closeFile(); // close the current output file so it can be used by the reader
                       Log.closeSimplifiedFile();
                       mSendLog.sendLog();
                	   mAlertDialogButtonTriggered = true;
                   }
               })
               .setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       dialog.cancel();
                       mAlertDialog = null;
                	   mAlertDialogButtonTriggered = true;
                   }
               });

        // mAlertDialog now holds the confirmation dialog, so the lifecycle methods dismiss it too;
        // uploadFile always returns true.
        mAlertDialog = builder.create();
        mAlertDialog.show();
        Log.d("BriaSendLog", "uploadFile() end");
        return true;
    }
}
