/*
 * Decides whether presence status should be shown for a contact, using the settings and Genband
 * contact UI controllers obtained from the running BriaVoipService. The two private getters walk
 * BriaVoipService instance, UI controller and UI controller base, and return null if any step is
 * missing. showPresenceStatus treats any missing piece as "show", so it returns false only in one
 * narrow case.
 */
package com.lanvino.voip.util;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

/**
 * GenbandUIUtil class.
 * This class holds various util functions around Genband ui controllers when implementing
 * genband functionalities.
 */
public class GenbandUIUtil {

    /**
     * Returns null instead of throwing if the service, its UI controller or the Genband contact
     * base is not available, so callers must null-check.
     */
    private static IGenbandContactUICtrlEvents getGenbandContactController() {
        if (BriaVoipService.Instance() == null) {
            // can not get instance for some reason, do nothing
            return null;
        }

        IUIController uiController = BriaVoipService.Instance().GetUIController();
        if (uiController == null || uiController.getGenbandContactUICBase() == null) {
            return null;
        }

        return uiController.getGenbandContactUICBase().getUICtrlEvents();
    }

    private static ISettingsUiCtrlActions getSettingsController() {
        if (BriaVoipService.Instance() == null) {
            // can not get instance for some reason, do nothing
            return null;
        }

        IUIController uiController = BriaVoipService.Instance().GetUIController();
        if (uiController == null || uiController.getSettingsUICBase() == null) {
            return null;
        }

        return uiController.getSettingsUICBase().getUICtrlEvents();
    }

    /**
     * Looks up contacts by the presence's address and account and inspects only the first match;
     * null presence, missing controllers, Genband disabled or no match all fall through to true.
     */
    public static boolean showPresenceStatus(Presence presence) {
        if(presence != null){
            ISettingsUiCtrlActions settingsController = getSettingsController();
            IGenbandContactUICtrlEvents genbandContactController = getGenbandContactController();
    
            if (settingsController != null && genbandContactController != null && settingsController.genbandEnabled()) {
                List<GenbandContactDataObject> buddyList = genbandContactController.getContactByAddress(presence.getAddress(),
                        presence.getAccountId());
    
                if (buddyList != null && !buddyList.isEmpty()) {
                    GenbandContactDataObject genbandContactDataObject = buddyList.get(0);
                    if (genbandContactDataObject != null) {
                        // Only ePab contacts can be hidden: an ePab contact that is a buddy with
                        // non-null presence gives true, while one that is not a buddy or has null
                        // presence gives false; any other contact type gives true.
                        return genbandContactDataObject.getType() == GenbandContactDataObject.ContactType.ePab ?
                                genbandContactDataObject.isBuddy() && genbandContactDataObject.getPresence() != null : true;
                    }
                }
            }
        }
        return true;
    }

}
