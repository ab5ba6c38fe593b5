/*
 * Keeps a list of the dialogs shown through this controller and hides or restores them around
 * calls. show() records each dialog and makes this controller its dismiss listener, dismiss() and
 * the dismiss callback drop the dialog again, and a typed dialog evicts any earlier dialog of the
 * same type. Phone-state events hide showing dialogs when an incoming VoIP call arrives and show
 * the recorded ones again when the call ends. A settings change that turns ImPresence off
 * dismisses a showing dialog of type "buddy_req_options". shutDown() nulls both lists and detaches
 * from both observables, so it must come last.
 */
package com.lanvino.common.controller.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Menu;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DialogController extends RCtrlBase<IDialogCtrlObserver, IDialogCtrlActions>
		implements DialogInterface.OnDismissListener, IDialogCtrlActions, IPhoneCtrlObserver, ISettingsObserver
{
    private final String LOG_TAG = DialogController.class.getSimpleName();

    /**
     * Dialogs registered through show(). Removal matches entries with Dialog.equals, and the
     * duplicate check in add() uses compareTo. shutDown() sets it to null, after which remove()
     * and onDismiss() return at once.
     */
    private ArrayList<DialogDesriptor>		_listOfActiveDialogs;
	/**
	 * Menus that are closed when an incoming VoIP call arrives.
	 */
	private List<Menu>						_listOfActiveMenus;
	
	private Controller						mController;
	
	/**
	 * Pairs a dialog with an optional type string. A null type marks the dialog as untyped, and an
	 * untyped dialog never evicts other entries in add().
	 */
	private class DialogDesriptor implements Comparable<DialogDesriptor> {

		public DialogDesriptor(Dialog dialog, String type) {
			this.type = type;
			this.dialog = dialog;
		}

		private String type;
		private Dialog dialog;

		@Override
		public int compareTo(DialogDesriptor other) {
            // Returns 0 when both types are non-null and equal. If either type is null, it returns
            // 0 only when the two descriptors wrap equal dialogs. For example, an untyped
            // descriptor for dialog D matches any entry that wraps D, whatever that entry's type
            // is.
            return ((this.getType() == null || other.getType() == null)
                    ? (this.getDialog().equals(other.getDialog()) ? 0 : -1)
                    : this.getType().compareTo(other.getType()));
		}

		public Dialog getDialog() {
			return dialog;
		}

		public String getType() {
			return type;
		}

	}
	
	/**
	 * Subscribes to phone-state and settings notifications. shutDown() detaches both.
	 */
	public DialogController(Controller controller) {
		mController = controller;
		mController.getPhoneCtrl().getObservable().attachObserver(this);
		mController.getSettingsCtrl().getObservable().attachObserver(this);
		
		_listOfActiveDialogs = new ArrayList<DialogDesriptor>();
		_listOfActiveMenus = new ArrayList<Menu>();
	}
	
	/**
	 * Drops the first entry that wraps this dialog. It does nothing once shutDown() has nulled the
	 * list.
	 */
	private void remove(Dialog dialog) {
		if (_listOfActiveDialogs == null) {
			return;
		}
		for (Iterator<DialogDesriptor> iterator = _listOfActiveDialogs.iterator(); iterator.hasNext();) {
            DialogDesriptor desriptor = iterator.next();
                if (desriptor.getDialog().equals(dialog)) {
                    iterator.remove();
                    break;
                }
		}
	}
	
	/**
	 * Appends the descriptor unless compareTo finds an equal entry already listed. In either case
	 * the dialog's dismiss listener is set to this controller, so onDismiss() can remove the entry
	 * later.
	 */
	private void add(DialogDesriptor dialogDesriptor) {
	    // a typed dialog replaces any earlier dialog of the same type
	    if (dialogDesriptor.getType() != null) {
            for (Iterator<DialogDesriptor> iterator = _listOfActiveDialogs.iterator(); iterator.hasNext();) {
                DialogDesriptor desriptor = iterator.next();
                if (desriptor.getType() != null && desriptor.getType().equals(dialogDesriptor.getType())) {
                    // The evicted dialog is hidden rather than dismissed, so no dismiss callback
                    // runs for it. It leaves the list only through iterator.remove().
                    if (desriptor.getDialog().isShowing()) {
                        hide(desriptor.getDialog());
                    }
                    iterator.remove();
                }
            }
	    }
		
		// An empty list has nothing to compare against, so the descriptor is added directly.
		if (_listOfActiveDialogs.size() == 0) {
			_listOfActiveDialogs.add(dialogDesriptor);
			dialogDesriptor.getDialog().setOnDismissListener(this);
		} else {
			// avoid to add duplicated dialog to the list
			boolean exist = false;
			for (Iterator<DialogDesriptor> iterator = _listOfActiveDialogs.iterator(); iterator.hasNext();) {
				DialogDesriptor desriptor = iterator.next();
				// If an equal entry exists, that older descriptor is kept and the new one is
				// discarded.
				if (desriptor.compareTo(dialogDesriptor) == 0) {
					exist = true;
					break;
				}
			}
			if (!exist) {
	            dialogDesriptor.getDialog().setOnDismissListener(this);
	            _listOfActiveDialogs.add(dialogDesriptor);
			}
		}
	}

	@Override
	public void OnBringGuiToForegroundDueToIncomingCall() {
	}
	@Override
	public void OnCallDataUpdated(CallData cd) {
	}
	@Override
	public void OnCallVideoStateChanged(CallData cd) {
	}
	@Override
	public void OnDisplayMessage(String msg) {
	}
	@Override
	public void OnDisplayMessage(String msg, ICallStateObserver.EMessageFormatHint hint) {
	}
	@Override
	public void OnGoodQualityProven() {
	}
	@Override
	public void OnKeyguardDisable() {
	}
	@Override
	public void OnKeyguardEnable() {
	}
	@Override
	public void OnNativeCallTerminated() {
	}
	@Override
	public void OnNewCommLog(ICommLog clog) {
	}
	@Override
	public void OnVQmonAlert(int category, int callVqIndex, int vqAlert,
			String comment) {
	}
	
	@Override
	public void OnVQmonServerPostFinished(boolean isOk, Exception ex) {
	}
	
	@Override
	public void OnPowerManagerActivate() {
	}
	@Override
	public void OnPowerManagerDeactivate() {
	}
	@Override
	public void OnMissedCall() {
	}
	@Override
	public void OnManualHandoff(boolean isManual) {
	}
	@Override
	public void OnWiredHeadsetStateChanged(boolean plugged) {
	}	
	@Override
	public void onAudioStreamChanged(int newStream) {}
	@Override
	public void onMicrophoneMuteChanged() {}
	@Override
	public void onSettingsChanged(Set<ESetting> settings) {
        // Only a change that leaves ImPresence switched off has an effect. In that case the first
        // showing dialog of type "buddy_req_options" is dismissed, and dismiss() also removes it
        // from the list.
        if (settings.contains(ESetting.ImPresence)) {
            if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
                for (DialogDesriptor desc : _listOfActiveDialogs) {
                    if (desc.getDialog().isShowing() && TextUtils.equals(desc.getType(), "buddy_req_options")) {
                        dismiss(desc.getDialog());
                        // dismiss() has just removed an element from the list, so stepping the
                        // for-each iterator again would throw ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
	}

	@Override
	public void OnPktLossInfo(int lostRatio) {
	}
	@Override
	public void OnPoorNetworkQuality(boolean poorQuality) {
	}
	
	@Override
	public void onNoAudioFix(CallData cd, INetworkCtrlObserver.EConnType connType) {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> emitter) {
	}

	@Override
	public IDialogCtrlActions getEvents() {
		return this;
	}

	/**
	 * Android calls this when a dialog registered in add() is dismissed, including through
	 * dismiss(). The matching entry goes through dismiss(), which removes it. The loop then stops
	 * because the list has changed under its iterator.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (_listOfActiveDialogs == null) {
			return;
		}
		for (Iterator<DialogDesriptor> iterator = _listOfActiveDialogs.iterator(); iterator.hasNext();) {
			DialogDesriptor desriptor = iterator.next();
			if (desriptor.getDialog().equals(dialog)) {
			    dismiss(desriptor.getDialog());
				break;
			}
		}
	}
	
	@Override
	public void show(final Dialog dialog) {
	    show(dialog, null);
	}
	
	@Override
	public void show(final Dialog dialog, final String type) {
        // The descriptor is recorded before the dialog is shown. With a null type, add() skips the
        // same-type eviction.
        add(new DialogDesriptor(dialog, type));
		dialog.show();
	}

	@Override
	public void hide(final Dialog dialog) {
		// The entry stays in the list, so an eCallEnded event can show the dialog again.
		dialog.hide();
	}
	
	@Override
	public void dismiss(final Dialog dialog) {
		dialog.dismiss();	
		remove(dialog);
	}
	
	@Override
	public void shutDown() throws Throwable {
		Log.d("DialogController", "shutdown()");
		_listOfActiveDialogs = null;
		_listOfActiveMenus = null;
		mController.getPhoneCtrl().getObservable().detachObserver(this);
		mController.getSettingsCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState newState) {
		if (newState == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall) {
			// On an incoming VoIP call, each showing dialog is hidden but kept. Entries whose
			// dialog is not showing are dropped, so only the hidden ones come back after the call.
			for (Iterator<DialogDesriptor> iterator = _listOfActiveDialogs.iterator(); iterator.hasNext();) {
				DialogDesriptor desriptor = iterator.next();
				if (desriptor.getDialog().isShowing()) {
					hide(desriptor.getDialog());
				}
				else
					iterator.remove();
			}	
			for (Menu menu : _listOfActiveMenus)
			    menu.close(); // close any open menus
		} else if (newState == IPhoneCtrlEvents.EPhoneState.eCallEnded
                && !mController.getContext().getApplicationContext().isRestricted()) {
            // When the call ends and the application context is not restricted, every recorded
            // dialog is shown again. The loop runs over a copy because show() goes through add(),
            // which changes the live list. A typed entry is evicted and then re-appended, while an
            // untyped entry matches itself and is not added twice.
            try {
                ArrayList<DialogDesriptor> listOfActiveDialogs = new ArrayList<>(_listOfActiveDialogs);
                for (DialogDesriptor desc : listOfActiveDialogs) {
                    if (desc.getType() != null) {
                        show(desc.getDialog(), desc.getType());
                    } else {
                        show(desc.getDialog());
                    }
                }
            } catch (Exception e) {
                // If showing fails, the exception is logged and the remaining dialogs in the copy
                // are skipped.
                Log.e(LOG_TAG, "", e);
            }
        }

	}
}
