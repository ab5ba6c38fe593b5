/*
 * Base for tables that map provisioning field names to GUI keys. The constructor stores the GUI
 * key map and then calls the subclass's initMap, which fills mProvUiMap. getMap returns that map
 * so the provisioning controller can use it.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;

import java.util.HashMap;
import java.util.Map;

public abstract class ProvisioningUiMap {

    /**
     * Keys are provisioning names. Like any HashMap, a duplicate key replaces the earlier entry.
     */
    protected Map<String, IGuiKey> mProvUiMap = new HashMap<String, IGuiKey>();
    protected IGuiKeyMap mGuiKeyMap;

    public ProvisioningUiMap(IGuiKeyMap guiKeyMap) {
        // Assigned before initMap, so subclasses can read mGuiKeyMap inside it. Subclass field
        // initializers have not run yet when initMap is called.
        mGuiKeyMap = guiKeyMap;
        initMap();
    }

    public Map<String,IGuiKey> getMap(){
        // Returns the live map, so callers share and can change the same entries.
        return mProvUiMap;
    }

    protected abstract void initMap();
}
