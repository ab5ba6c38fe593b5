/*
 * Drives a twelve-key DTMF keypad during a call: each key press looks up a call that can take
 * tones, echoes the character into the entry view and sends the same tone through the phone
 * controller. The constructor pulls the settings, phone and status bar controllers from the
 * activity, registers this object as the click listener of every key, and applies optional
 * settings that restrict keyboard input and long-press handling on the entry view. The text shown
 * at construction is kept as a snapshot, which onClick uses to decide when to clear the view. When
 * no call qualifies, a status bar message is posted instead of sending a tone.
 */
package com.lanvino.voip.ui.phone;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.solmetro.gd.R;

import java.util.ArrayList;

public class DtmfPanelHandler implements View.OnClickListener {
    private final String LOG_TAG = "DtmfPanelHandler";

    /**
     * The constructor and both listener toggles loop over this array, so a key only responds if
     * its id is listed here.
     */
    private final int[] BUTTON_IDS = {R.id.dtmf1, R.id.dtmf2, R.id.dtmf3, R.id.dtmf4, R.id.dtmf5, R.id.dtmf6, R.id.dtmf7, R.id.dtmf8, R.id.dtmf9,
            R.id.dtmf0, R.id.dtmfAstx, R.id.dtmfHash};

    private MainActivity mainActivity;
    private TextView entryView;
    private SparseArray<View> buttons;
    private ISettingsUiCtrlActions settingsCtrl;
    private IPhoneUIEvents phoneCtrl;
    private IStBarUICtrlEvents statusBarCtrl;

    /**
     * Captured once in the constructor; onClick clears the view while it still shows this text,
     * and the default branch restores it.
     */
    private String oldEntryViewText;

    @SuppressLint("NewApi")
    public DtmfPanelHandler(MainActivity mainActivity, View dtmfPanelView, TextView entryView) {

        this.mainActivity = mainActivity;
        this.entryView = entryView;
        settingsCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        phoneCtrl = mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
        statusBarCtrl = mainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents();

        oldEntryViewText = entryView.getText().toString();

        buttons = new SparseArray<View>();

        // instantiate button handlers
        for (int id : BUTTON_IDS) {
            View button = dtmfPanelView.findViewById(id);
            button.setOnClickListener(this);
            buttons.put(id, button);
        }

        // On API 11 and later the view keeps a text input class but becomes selectable; older
        // versions get TYPE_NULL and remain focusable.
        if (settingsCtrl.getBool(ESetting.DisableNativeKeyboardOnDialpad)) {
            // disable onscreen keyboard
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                entryView.setRawInputType(InputType.TYPE_CLASS_TEXT);
                entryView.setTextIsSelectable(true);
            } else {
                entryView.setRawInputType(InputType.TYPE_NULL);
                entryView.setFocusable(true);
            }
        }
        if (settingsCtrl.getBool(ESetting.DisableEditMenuOnDialpad)) {
            // Returning true consumes the long press, so the view's default long-press handling
            // does not run.
            entryView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }

        // check if a call is active before you try to send dtmfs
        if (_getCurrentCall() == null) {
            // Only a notice: the keys stay active, and every press repeats the call lookup.
            statusBarCtrl.sendNewStatusMsg(mainActivity.getString(R.string.tPhoneTabCallInActiveState), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
        }

        entryView.clearFocus();

    }

    /**
     * Inspects only the first two entries of a copied call list; an entry qualifies if it is
     * confirmed and not held remotely, or if its audio media is active, and a qualifying second
     * entry overrides the first. Example: entry 0 confirmed, entry 1 on remote hold without active
     * audio gives entry 0; if both qualify, entry 1 is returned. An empty list logs an error and
     * returns null.
     */
    private CallData _getCurrentCall() {
        // find the call that dtmfs can be sent to
        ArrayList<CallData> callList = phoneCtrl.getCallListCopy();

        CallData currCall = null;

        if (callList.size() > 0) {
            if ((callList.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED && !callList.get(0).getRemoteHold()) ||
                    phoneCtrl.isAudioMediaActive(callList.get(0).getCallId())) {
                currCall = callList.get(0);
            }
            if ((callList.size() > 1 && callList.get(1).getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED && !callList.get(1).getRemoteHold())
                    || (callList.size() > 1 && phoneCtrl.isAudioMediaActive(callList.get(1).getCallId()))) {
                currCall = callList.get(1);
            }
        } else {
            Log.e(LOG_TAG, "Call list corrupt!");
        }

        return currCall;
    }

    /**
     * Detaches the listener from each key so presses do nothing until enableClickListeners
     * registers this object again.
     */
    public void disableClickListeners() {

        if (buttons != null) {
            for (int id : BUTTON_IDS) {
                buttons.get(id).setOnClickListener(null);
            }
        }
    }

    public void enableClickListeners() {

        if (buttons != null) {
            for (int id : BUTTON_IDS) {
                buttons.get(id).setOnClickListener(this);
            }
        }
    }

    /**
     * Returns the constructor-time snapshot, not the text currently shown.
     */
    public String getOldEntryViewText() {
        return oldEntryViewText;
    }

    @Override
    public void onClick(View v) {

        // Looked up per press, so the tone goes to whichever call qualifies now rather than one
        // chosen at construction.
        CallData currCall = _getCurrentCall();

        if (currCall == null) {
            statusBarCtrl.sendNewStatusMsg(mainActivity.getString(R.string.tPhoneTabCallInActiveState), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
        } else {

            int id = v.getId(); // Get the pushed button
            int callId = currCall.getCallId();

            // Hack, let the text-view zero so we can enlarge the number with the next pattern
            if (entryView.getText().toString().equals(oldEntryViewText)) {
                entryView.setText("");
            }

            // Each case appends the same single character it sends as a tone, keeping the view in
            // step with what was dialled.
            switch (id) {
                case R.id.dtmf1:
                    entryView.append("1");
                    phoneCtrl.sendDtmf(callId, "1");
                    break;
                case R.id.dtmf2:
                    entryView.append("2");
                    phoneCtrl.sendDtmf(callId, "2");
                    break;
                case R.id.dtmf3:
                    entryView.append("3");
                    phoneCtrl.sendDtmf(callId, "3");
                    break;
                case R.id.dtmf4:
                    entryView.append("4");
                    phoneCtrl.sendDtmf(callId, "4");
                    break;
                case R.id.dtmf5:
                    entryView.append("5");
                    phoneCtrl.sendDtmf(callId, "5");
                    break;
                case R.id.dtmf6:
                    entryView.append("6");
                    phoneCtrl.sendDtmf(callId, "6");
                    break;
                case R.id.dtmf7:
                    entryView.append("7");
                    phoneCtrl.sendDtmf(callId, "7");
                    break;
                case R.id.dtmf8:
                    entryView.append("8");
                    phoneCtrl.sendDtmf(callId, "8");
                    break;
                case R.id.dtmf9:
                    entryView.append("9");
                    phoneCtrl.sendDtmf(callId, "9");
                    break;
                case R.id.dtmfAstx:
                    entryView.append("*");
                    phoneCtrl.sendDtmf(callId, "*");
                    break;
                case R.id.dtmf0:
                    entryView.append("0");
                    phoneCtrl.sendDtmf(callId, "0");
                    break;
                case R.id.dtmfHash:
                    entryView.append("#");
                    phoneCtrl.sendDtmf(callId, "#");
                    break;
                default:
                    Log.d(LOG_TAG, "This is strange. Which button is " + id + "?");
                    // An unrecognised id sends no tone and puts the snapshot text back.
                    entryView.setText(oldEntryViewText);
                    break;
            }
            // Runs after every press while a call qualifies, including the unrecognised-id branch.
            entryView.setSelected(true);
        }
    }
}
