/*
 * Parses a provisioning XML document through SAX callbacks and fills a ProvisioningData object
 * with login response fields, core, account, app, GUI and LDAP settings, codec lists, dialing
 * rules, custom SIP headers, GUI view flags and DNS servers. startElement and endElement share a
 * set of boolean section flags: an opening list tag sets its flag, the matching closing tag clears
 * it, and each leaf element such as data, codec or rule is routed by whichever flags are set at
 * that moment. Setting names get a zone prefix such as "CoreData/" or "Account/" and are resolved
 * through the ProvisioningMap. Names the map doesn't know are skipped, and values that fail to
 * convert are logged with the parser position. Accounts and GUI views are built between their
 * start and end tags and are added to the output only when the closing tag arrives.
 */
package com.lanvino.common.controller.provisioning.ccs;

import android.text.TextUtils;

import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.Variant.EVariantType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ELdapSearchScope;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProvisioningCcsXmlHandler extends DefaultHandler {

    private static final String TAG = "ProvXmlHand";

    /**
     * Supplied by the parser through setDocumentLocator; logError reads its line and column, so
     * error logging depends on the parser having called that method before the first element.
     */
    private Locator mLocator;

    public static int START_CODEC_PRIORITY = 300;

    //--------------------------------------
    // the output
    private ProvisioningData mProvisioningData= null;
    /**
     * Account under construction between an account start tag and its end tag; rule and sip_header
     * elements add to whatever this holds, and the end tag appends it to the accounts list.
     */
    public ProvisioningData.AccountData mCurrentAccount = null;
    /**
     * GUI view under construction; elem tags add elements to it and the gui_view end tag appends
     * it to the output's view list.
     */
    public ProvisioningData.GuiView mCurrentGuiView = null;
    /**
     * Running rule number inside the current rule_list; it is reset to 0 when the list opens and
     * closes and is incremented before each rule, so the first rule is numbered 1.
     */
    public int mCurrentRule = 0;

    //--------------------------------------
    // tracking parsing sections
    private boolean mParsingLoginResponse = false;
    /**
     * These section flags are plain booleans rather than a stack, so nesting is expressed only by
     * combinations such as account plus ext, and a closing tag clears its flag no matter how
     * deeply it was nested.
     */
    private boolean mParsingCoreData = false;
    private boolean mParsingWifiCodecs = false;
    private boolean mParsingCellCodecs = false;
    private boolean mParsingWifiVideoCodecs = false;
    private boolean mParsingCellVideoCodecs = false;
    private boolean mParsingAccount = false;
    private boolean mParsingRules = false;
    private boolean mParsingExtList = false;
    private boolean mParsingExt = false;
    private boolean mParsingAppData = false;
    private boolean mParsingGuiBehaviours = false;
    private boolean mParsingGuiData = false;
    private boolean mParsingGuiView = false;
    private boolean mParsingLdapData = false;
    private boolean mParsingLdapMap = false;
    private boolean mParsingDns = false;

    //--------------------------------------
    // dns servers
    private int mDnsCount = 0;
    /**
     * Name attribute of the ext element currently open; it becomes a "<name>_" prefix for settings
     * and rules read inside it and is reset to an empty string when that ext closes.
     */
    private String parentNameContainer = "";
    // input data
    private ProvisioningMap mProvMap;
    private ISettingsCtrlActions mSettingsCtrl;

    /**
     * Adds the current parser line and column to the message; because it is called from inside
     * startElement, the position points at the element being handled.
     */
    private void logError(String msg) {

        Log.e(TAG, msg + " < XML location - line:" + mLocator.getLineNumber() + " - column:" + mLocator.getColumnNumber() + " >");
    }

    /**
     * Turns a numeric ordinal into the enum constant name for three account settings, so that
     * deserializeSimple receives a name; for example "1" for SipTransport becomes
     * ESipTransportType.values()[1].name(). A non-numeric value throws NumberFormatException and
     * an out-of-range ordinal throws ArrayIndexOutOfBoundsException; callers catch both as
     * Exception and log them. Every other setting is returned unchanged.
     */
    private String preProcessSettingValue(EAccSetting setting, String value){
        if (setting == EAccSetting.DtmfType) {
            int intValue = Integer.parseInt(value);
            value = EDtmfType.values()[intValue].name();
        }
        else if(setting == EAccSetting.SipTransport){
            int intValue = Integer.parseInt(value);
            value = ESipTransportType.values()[intValue].name();
        }
        else if(setting == EAccSetting.EncryptAudio){
            int intValue = Integer.parseInt(value);
            value = EEncryptAudio.values()[intValue].name();
        }
        return value;
    }

    /**
     * Same ordinal-to-name conversion for five global settings. RingbackTone and LdapSearchScope
     * catch NumberFormatException, so a value that is already an enum name passes through
     * unchanged; the other three throw on non-numeric input, and the caller logs the failure.
     */
    private String preProcessSettingValue(ESetting setting, String value){

        if (setting == ESetting.VideoQualityLevel){
            int intValue = Integer.parseInt(value);
            value = EVideoQualityLevel.values()[intValue].name();
        }
        else if(setting == ESetting.RingbackTone){
            try {
                int intValue = Integer.parseInt(value);
                value = ERingbackToneType.values()[intValue].name();
            }catch(NumberFormatException e){

            }
        }
        else if(setting == ESetting.LdapSearchScope){
            try {
                int intValue = Integer.parseInt(value);
                value = ELdapSearchScope.values()[intValue].name();
            }catch(NumberFormatException e){

            }
        }
        else if(setting == ESetting.TsmTransport){
            // A provisioned "0" selects values()[1] here; a provisioned value equal to the last
            // ordinal runs past the array and throws, which the caller logs as an invalid value.
            int intValue = Integer.parseInt(value) + 1; // provisioned value is offset by one against the enum ordinals
            value = ETsmTransportType.values()[intValue].name();
        }
        else if(setting == ESetting.TscfMediaTransport){
            int intValue = Integer.parseInt(value);
            value = ETscfSocketTransportType.values()[intValue].name();
        }
        return value;
    }

    // ===========================================================
    // Constructors
    // ===========================================================
    public ProvisioningCcsXmlHandler(
            ProvisioningMap provMap,
            ProvisioningData provData,
            ISettingsCtrlActions settingsCtrl) {
        // provData may be null if the root element is cpc_mobile, because that start tag creates
        // the output object; every other handler writes into mProvisioningData without checking
        // it.
        mProvMap = provMap;
        mProvisioningData = provData;
        mSettingsCtrl = settingsCtrl;
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        // Element names are compared ignoring case, and a closing tag that matches none of these
        // branches changes nothing.
        if (localName.equalsIgnoreCase("login_response")) {
            mParsingLoginResponse = false;
        } else if (localName.equalsIgnoreCase("core_data_list")) {
            mParsingCoreData = false;
        } else if (localName.equalsIgnoreCase("codec_list_wifi") ||
                localName.equalsIgnoreCase("codec_list_audio_wifi")) {
            mParsingWifiCodecs = false;
        } else if (localName.equalsIgnoreCase("codec_list_cell") ||
                localName.equalsIgnoreCase("codec_list_audio_cell")) {
            mParsingCellCodecs = false;
        } else if (localName.equalsIgnoreCase("codec_list_video_wifi")) {
            mParsingWifiVideoCodecs = false;
        } else if (localName.equalsIgnoreCase("codec_list_video_cell")) {
            mParsingCellVideoCodecs = false;
        } else if (localName.equalsIgnoreCase("account")) {
            mParsingAccount = false;
            // An account reaches the output only here, so one whose closing tag never arrives is
            // dropped; mCurrentAccount keeps pointing at the added object until the next account
            // starts.
            mProvisioningData.getAccounts().add(mCurrentAccount);
        } else if (localName.equalsIgnoreCase("rule_list")) {
            mParsingRules = false;
            // Resetting here makes rule numbering restart at 1 in the next rule_list.
            mCurrentRule = 0;
        } else if (localName.equalsIgnoreCase("ext_list")) {
            mParsingExtList = false;
        } else if (localName.equalsIgnoreCase("ext")) {
            mParsingExt = false;
            // Cleared so that data and rules read after the ext closes are no longer given its
            // name as a prefix.
            parentNameContainer = "";
        } else if (localName.equalsIgnoreCase("app_data_list")) {
            mParsingAppData = false;
        } else if (localName.equalsIgnoreCase("gui_behaviour_list")) {
            mParsingGuiBehaviours = false;
        } else if (localName.equalsIgnoreCase("gui_data_list")) {
            mParsingGuiData = false;
        } else if (localName.equalsIgnoreCase("ldap_data_list")) {
            mParsingLdapData = false;
        } else if (localName.equalsIgnoreCase("ldap_map_list")) {
            mParsingLdapMap = false;
        } else if (localName.equalsIgnoreCase("gui_view")) {
            mParsingGuiView = false;
            // As with accounts, a view is added only when its closing tag is reached.
            mProvisioningData.getGuiViews().add(mCurrentGuiView);
        } else if (localName.equalsIgnoreCase("dns_list")) {
            // mDnsCount is not reset here, so the two-server limit applies across every dns_list
            // the handler sees.
            mParsingDns = false;
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        mLocator = locator;
    }

    @Override
    public void startElement(String uri, String localName,String name,
                             Attributes attributes) throws SAXException {
        // Dispatches on the opening tag name, ignoring case, except "data", which is matched
        // case-sensitively; the first branch that matches wins.
        if (localName.equalsIgnoreCase("cpc_mobile")) {
            if (mProvisioningData == null)
                mProvisioningData = new ProvisioningData();
        } else if (localName.equalsIgnoreCase("login_response")) {
            mParsingLoginResponse = true;
        } else if (localName.equalsIgnoreCase("core_data_list")) {
            mParsingCoreData = true;
        } else if (localName.equalsIgnoreCase("codec_list_wifi") ||
                localName.equalsIgnoreCase("codec_list_audio_wifi")) {
            mParsingWifiCodecs = true;
        } else if (localName.equalsIgnoreCase("codec_list_cell") ||
                localName.equalsIgnoreCase("codec_list_audio_cell")) {
            mParsingCellCodecs = true;
        } else if (localName.equalsIgnoreCase("codec_list_video_wifi")) {
            mParsingWifiVideoCodecs = true;
        } else if (localName.equalsIgnoreCase("codec_list_video_cell")) {
            mParsingCellVideoCodecs = true;
        } else if (localName.equalsIgnoreCase("account_list")) {
            // A missing remove_non_provisioned attribute, or one the Variant can't read as a
            // boolean, leaves the flag false because the exception is swallowed.
            String sRemoveNonProvisioned = attributes.getValue("remove_non_provisioned");
            boolean removeNonProv = false;
            try{
                removeNonProv = sRemoveNonProvisioned == null ? false :
                    new Variant(EVariantType.eBoolean, sRemoveNonProvisioned).getBoolean();
            }
            catch(Exception e){

            }
            // This runs for every account_list, so a list without the attribute explicitly sets
            // the output flag back to false.
            mProvisioningData.setRemoveNonProvisionedAccounts(removeNonProv);
        } else if (localName.equalsIgnoreCase("account")) {
            mParsingAccount = true;
            // AccountData is an inner class, so it is created through the ProvisioningData
            // instance that will own it.
            mCurrentAccount = mProvisioningData.new AccountData();
            // The type defaults to Sip when no protocol attribute is present and is stored as the
            // account's first data entry, under "Account/type", before any of its data elements.
            EAccountType type = EAccountType.Sip;
            String protocol = attributes.getValue("protocol");
            if(protocol != null)
                type = EAccountType.valueOfIgnoreCase(protocol);
            SimpleSettingValue sVal = (SimpleSettingValue)EAccSetting.Type.getType().getInstance();
            sVal.assign(type);
            mCurrentAccount.data.add(mProvisioningData.new Data("Account/type", sVal));
        } else if (localName.equalsIgnoreCase("rule_list")) {
            mParsingRules = true;
            mCurrentRule = 0;
            // rulesListExist is set even if the list turns out to contain no rule elements.
            if(mCurrentAccount != null)
                mCurrentAccount.rulesListExist = true;
        } else if (localName.equalsIgnoreCase("ext_list")) {
            mParsingExtList = true;
        } else if (localName.equalsIgnoreCase("ext")) {
            mParsingExt = true;
            parentNameContainer = attributes.getValue("name");
        } else if (localName.equalsIgnoreCase("app_data_list")) {
            mParsingAppData = true;
        } else if (localName.equalsIgnoreCase("gui_behaviour_list")) {
            mParsingGuiBehaviours = true;
        } else if (localName.equalsIgnoreCase("gui_data_list")) {
            mParsingGuiData = true;
        } else if (localName.equalsIgnoreCase("ldap_data_list")) {
            mParsingLdapData = true;
        } else if (localName.equalsIgnoreCase("ldap_map_list")) {
            mParsingLdapMap = true;
        } else if (localName.equalsIgnoreCase("gui_view")) {
            mParsingGuiView = true;
            String viewName = attributes.getValue("name");
            String sHide = attributes.getValue("hide");
            String guiTabName = viewName;

            // Longer prefixes are tested first because "GuiViewAccount" is a prefix of the other
            // two; for example "GuiViewAccountAdvanced2" maps to the tab "GuiViewAccountAdvanced",
            // and a name matching none keeps itself as the tab name.
            if (viewName.startsWith("GuiViewAccountFeatures")) {
                guiTabName = "GuiViewAccountFeatures";
            } else if (viewName.startsWith("GuiViewAccountAdvanced")) {
                guiTabName = "GuiViewAccountAdvanced";
            } else if (viewName.startsWith("GuiViewAccount")) {
                guiTabName = "GuiViewAccount";
            }

            // Tri-state: null means the attribute was absent, as opposed to an explicit true or
            // false.
            Boolean hide = (sHide != null ?
                    new Variant(EVariantType.eBoolean, sHide).getBoolean() : null);
            mCurrentGuiView = mProvisioningData.new GuiView(viewName, guiTabName, hide);
        } else if (localName.equalsIgnoreCase("status")) {
            // get the loginResponse values if available
            String success = attributes.getValue("success");
            Log.d(TAG, "success " + success);
            // success is converted from text to a boolean through Variant; error_text is copied
            // only when the attribute is present, so an earlier value survives a status element
            // without it.
            mProvisioningData.getLoginResponse().success =
                    new Variant(Variant.EVariantType.eBoolean,success).getBoolean();
            String errorText = attributes.getValue("error_text");
            Log.d(TAG, "error_text " + errorText);
            if (errorText != null)
                mProvisioningData.getLoginResponse().errorText =
                    new Variant(Variant.EVariantType.eString,errorText).getString();
        } else if (localName.equals("data")) {
            String dataName = attributes.getValue("name");
            String dataValue = attributes.getValue("value");

            // The data branches are tried in this order and the first match wins: login response,
            // core data outside accounts and LDAP, account data outside ext_list, account ext,
            // LDAP, app data outside ext_list, GUI data, then ext inside ext_list. Changing the
            // order changes which zone a nested data element lands in.
            if (mParsingLoginResponse) {
                // parse the login response data
                if (dataName.equalsIgnoreCase("licensekey")) {
                    mProvisioningData.getLoginResponse().licenseKey =
                            new Variant(EVariantType.eString, dataValue).getString();
                } else if (dataName.equalsIgnoreCase("maximumSubscribers")) {
                    mProvisioningData.getLoginResponse().maximumSubscribers =
                            new Variant(EVariantType.eInt, dataValue).getInt();
                } else if (dataName.equalsIgnoreCase("refreshTimeValue")) {
                    mProvisioningData.getLoginResponse().refreshTimeValue =
                            new Variant(EVariantType.eString, dataValue).getString();
                } else if (dataName.equalsIgnoreCase("refreshURL")) {
                    mProvisioningData.getLoginResponse().refreshUrl =
                            new Variant(EVariantType.eString, dataValue).getString();
                } else if (dataName.equalsIgnoreCase("logoutOnRefreshFailure")) {
                    mProvisioningData.getLoginResponse().logoutOnRefreshFailure =
                            new Variant(EVariantType.eBoolean, dataValue).getBoolean();
                } else if (dataName.equalsIgnoreCase("additionalFromParam")) {
                    mProvisioningData.getLoginResponse().additionalFromParam =
                            new Variant(EVariantType.eString, dataValue).getString();
                } else if (dataName.equalsIgnoreCase("loginExpirationGracePeriod")) {
                    mProvisioningData.getLoginResponse().loginExpirationGracePeriod =
                            new Variant(EVariantType.eString, dataValue).getString();
                }
            } else if (mParsingCoreData &&
                    !mParsingAccount &&
                    !mParsingLdapData)  {
                // parse the core data
                ESetting setting = mProvMap.getSetting("CoreData/"+dataName);
                // Names unknown to the map are skipped without logging.
                if(setting != null){
                    try{
                        SimpleSettingValue sSetVal = (SimpleSettingValue)setting.getType().getInstance();
                        // The value is converted from an ordinal before deserializing; any
                        // exception from the conversion or from deserializing is logged and the
                        // setting is left out.
                        dataValue = preProcessSettingValue(setting, dataValue);
                        // Encrypted string settings take the raw text through assign instead of
                        // deserializeSimple.
                        if(sSetVal instanceof SettingEncryptedString)
                            sSetVal.assign(dataValue);
                        else
                            sSetVal.deserializeSimple(dataValue);
                        mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/"+dataName, sSetVal));
                    }
                    catch(Exception e){
                        logError("Invalid value \"" + dataValue + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            } else if (mParsingAccount &&
                    !mParsingExtList) {
                // parse the account data
                Object accSet = mProvMap.get("Account/"+dataName);
                if(accSet != null){
                    try{
                        SimpleSettingValue sSetVal = null;
                        if(accSet instanceof ESetting){
                            sSetVal = (SimpleSettingValue)((ESetting)accSet).getType().getInstance();
                            dataValue = preProcessSettingValue((ESetting)accSet, dataValue);
                        }
                        else if(accSet instanceof EAccSetting){
                            sSetVal = (SimpleSettingValue)((EAccSetting)accSet).getType().getInstance();
                            dataValue = preProcessSettingValue((EAccSetting)accSet, dataValue);
                        }

                        if(sSetVal instanceof SettingEncryptedString)
                            sSetVal.assign(dataValue);
                        else
                            sSetVal.deserializeSimple(dataValue);
                        mCurrentAccount.data.add(mProvisioningData.new Data("Account/"+dataName, sSetVal));
                    }
                    catch(Exception e){

                        // The log message names the kind of setting that failed, in the same way
                        // the type was chosen above.
                        if(accSet instanceof ESetting)
                            logError("Invalid value \"" + dataValue + "\" for setting \"" + ((ESetting)accSet).getName() + "\".");
                        else if(accSet instanceof EAccSetting)
                            logError("Invalid value \"" + dataValue + "\" for account setting \"" + ((EAccSetting)accSet).getName() + "\".");
                    }

                }
            } else if (mParsingAccount && mParsingExt) {
                // Example: inside ext name "sip" a data element named "port" is looked up as
                // "Account/sip_port". Only account settings are resolved here, and encrypted
                // strings go through deserializeSimple like everything else.
                String namePlusZone = "Account/"+ parentNameContainer + "_" + dataName;
                EAccSetting accSet = mProvMap.getAccSetting(namePlusZone);
                if(accSet != null){
                    try{
                        SimpleSettingValue sSetVal = null;
                        sSetVal = (SimpleSettingValue)accSet.getType().getInstance();
                        dataValue = preProcessSettingValue(accSet, dataValue);
                        sSetVal.deserializeSimple(dataValue);
                        mCurrentAccount.data.add(mProvisioningData.new Data(namePlusZone, sSetVal));
                    }
                    catch(Exception e){
                        logError("Invalid value \"" + dataValue + "\" for account setting \"" + accSet.getName() + "\".");
                    }
                }
            } else if (mParsingLdapData) {
                // Inside ldap_map_list the data element's value attribute names the setting, and
                // its filter attribute supplies the stored value.
                if (mParsingLdapMap) {
                    ESetting setting = mProvMap.getSetting("LdapData/"+dataValue);
                    if(setting != null){
                        try{
                            String filter = attributes.getValue("filter");
                            SimpleSettingValue sSetVal = (SimpleSettingValue)setting.getType().getInstance();
                            sSetVal.deserializeSimple(filter);
                            mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/"+dataValue, sSetVal));
                        }
                        catch(Exception e){
                            logError("Invalid value \"" + dataValue + "\" for setting \"" + setting.getName() + "\".");
                        }
                    }
                } else {
                    // Plain LDAP data is keyed by the name attribute and read from the value
                    // attribute, like core data.
                    ESetting setting = mProvMap.getSetting("LdapData/"+dataName);
                    if(setting != null){
                        try{
                            SimpleSettingValue sSetVal = (SimpleSettingValue)setting.getType().getInstance();
                            dataValue = preProcessSettingValue(setting, dataValue);
                            if(sSetVal instanceof SettingEncryptedString)
                                sSetVal.assign(dataValue);
                            else
                                sSetVal.deserializeSimple(dataValue);

                            mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/"+dataName, sSetVal));
                        }
                        catch(Exception e){
                            logError("Invalid value \"" + dataValue + "\" for setting \"" + setting.getName() + "\".");
                        }
                    }
                }
            } else if (mParsingAppData && !mParsingExtList) {
                // App data is kept in a map keyed by the full name, so a repeated name replaces
                // the earlier entry; an existing value object is reused and deserialized again
                // instead of allocating a new one.
                String namePlusZone = "AppData/"+dataName;
                ESetting setting = mProvMap.getSetting(namePlusZone);
                if(setting != null){
                    try{
                        SimpleSettingValue sSetVal = null;
                        ProvisioningData.Data appData = mProvisioningData.getAppData().get(namePlusZone);
                        if(appData != null)
                            sSetVal = appData.value;
                        if(sSetVal == null)
                            sSetVal = (SimpleSettingValue)setting.getType().getInstance();

                        if(sSetVal instanceof SettingEncryptedString)
                            sSetVal.assign(dataValue);
                        else
                            sSetVal.deserializeSimple(dataValue);
                        mProvisioningData.getAppData().put(namePlusZone, mProvisioningData.new Data(namePlusZone, sSetVal));
                    }
                    catch(Exception e){
                        logError("Invalid value \"" + dataValue + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
                else{
                    // Names not found as global settings are tried as account settings under the
                    // same "AppData/" key.
                    EAccSetting accSetting = mProvMap.getAccSetting(namePlusZone);
                    if(accSetting != null){
                        try{
                            SimpleSettingValue sSetVal = null;
                            sSetVal = (SimpleSettingValue)accSetting.getType().getInstance();
                            dataValue = preProcessSettingValue(accSetting, dataValue);
                            sSetVal.deserializeSimple(dataValue);
                            mProvisioningData.getAppData().put(namePlusZone, mProvisioningData.new Data(namePlusZone, sSetVal));
                        }
                        catch(Exception e){
                            logError("Invalid value \"" + dataValue + "\" for account setting \"" + accSetting.getName() + "\".");
                        }
                    }
                }
            } else if (mParsingGuiData) {
                // parse the gui data
                ESetting setting = mProvMap.getSetting("GuiData/"+dataName);
                // GUI data values are not passed through preProcessSettingValue, so ordinals are
                // not converted here.
                if(setting != null){
                    try{
                        SimpleSettingValue sSetVal = (SimpleSettingValue)setting.getType().getInstance();
                        if(sSetVal instanceof SettingEncryptedString)
                            sSetVal.assign(dataValue);
                        else
                            sSetVal.deserializeSimple(dataValue);
                        mProvisioningData.getGuiData().add(mProvisioningData.new Data("GuiData/"+dataName, sSetVal));
                    }
                    catch(Exception e){
                        logError("Invalid value \"" + dataValue + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            } else if (mParsingExtList && mParsingExt) {
                // parse app data
                String namePlusZone = "AppData/"+ parentNameContainer + "_" + dataName;
                ESetting setting = mProvMap.getSetting(namePlusZone);
                if(setting != null){
                    try{
                        SimpleSettingValue sSetVal = (SimpleSettingValue)setting.getType().getInstance();
                            if(sSetVal instanceof SettingEncryptedString)
                                sSetVal.assign(dataValue);
                            else
                                sSetVal.deserializeSimple(dataValue);
                        mProvisioningData.getAppData().put(namePlusZone, mProvisioningData.new Data(namePlusZone, sSetVal));
                        Log.d(TAG, "Parsing EXT: " + dataName + " = " + dataValue);


                    }
                    catch(Exception e){
                        logError("Invalid value \"" + dataValue + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
                else{
                    EAccSetting accSetting = mProvMap.getAccSetting(namePlusZone);
                    if(accSetting != null){
                        // An empty value for this one account setting is skipped, leaving any
                        // earlier entry under the same key in place.
                        if(accSetting == EAccSetting.GenbandMobileDn && TextUtils.isEmpty(dataValue)){

                        }
                        else{
                            try{
                                SimpleSettingValue sSetVal = null;
                                sSetVal = (SimpleSettingValue)accSetting.getType().getInstance();
                                dataValue = preProcessSettingValue(accSetting, dataValue);
                                sSetVal.deserializeSimple(dataValue);
                                mProvisioningData.getAppData().put(namePlusZone, mProvisioningData.new Data(namePlusZone, sSetVal));
                            }
                            catch(Exception e){
                                logError("Invalid value \"" + dataValue + "\" for account setting \"" + accSetting.getName() + "\".");
                            }
                        }
                    }
                }
            }
        } else if (localName.equalsIgnoreCase("codec")) {
            // parse the codec data
            String codecName = attributes.getValue("name");
            String sCodecEnabled = attributes.getValue("enabled");
            String sCodecPrio = attributes.getValue("prio");
            // A missing or unreadable enabled attribute leaves the codec disabled and logs an
            // error; a missing or unreadable prio leaves 0 and logs only a warning.
            boolean codecEnabled = false;
            try{
                codecEnabled = new Variant(EVariantType.eBoolean, sCodecEnabled).getBoolean();
            }
            catch(Exception e){
                logError("Invalid enabled attribute value for codec: " + codecName);
            }
            int codecPrio = 0;
            try{
                codecPrio = new Variant(EVariantType.eInt, sCodecPrio).getInt();
            }
            catch(Exception e){
                Log.w(TAG, "Invalid (or not provided) prio attribute value for codec: " + codecName);
            }

            // Video codecs use the same "CodecWifi/" and "CodecCell/" prefixes as audio codecs, so
            // only the codec name tells them apart; a codec outside any codec list is ignored.
            if (mParsingWifiCodecs) {
                mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec(
                        "CoreData/CodecWifi/" + codecName, codecEnabled, codecPrio));
            } else if (mParsingCellCodecs) {
                mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec(
                        "CoreData/CodecCell/" + codecName, codecEnabled, codecPrio));
            } else if (mParsingWifiVideoCodecs) {
                mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec(
                        "CoreData/CodecWifi/" + codecName, codecEnabled, codecPrio));
            } else if (mParsingCellVideoCodecs) {
                mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecCell/" + codecName, codecEnabled, codecPrio));
            }
        } else if (localName.equalsIgnoreCase("rule")) {
            // Incremented before use, so the first rule in a list gets 1; for example the second
            // rule inside ext "foo" becomes "Account/foo_Rule2", and outside an ext it becomes
            // "Account/Rule2".
            mCurrentRule++;
            String ruleNamePlusId = "Rule";
            if(!mParsingExt)
                ruleNamePlusId = "Account/" + ruleNamePlusId + mCurrentRule;
            else
                ruleNamePlusId = "Account/" + parentNameContainer + "_" + ruleNamePlusId + mCurrentRule;
            // parse the rule data
            String ruleName = attributes.getValue("name");
            String ruleMatch = attributes.getValue("match");
            // Missing match, remove and add attributes become empty strings, while the name
            // attribute is passed through as read and may be null.
            if (ruleMatch == null)
                ruleMatch = "";
            String ruleRemove = attributes.getValue("remove");
            if (ruleRemove == null)
                ruleRemove = "";
            String ruleAdd = attributes.getValue("add");
            if (ruleAdd == null)
                ruleAdd = "";
            // The rule is attached to whatever mCurrentAccount holds at this point.
            ProvisioningData.AccountData.Rule rule = mCurrentAccount.new Rule(ruleNamePlusId, ruleName, ruleMatch, ruleRemove, ruleAdd);
            mCurrentAccount.rules.add(rule);
        }else if (localName.equalsIgnoreCase("sip_header")) {
            String headers = attributes.getValue("headers");
            String action = attributes.getValue("action");
            String methods = attributes.getValue("methods");
            String sipHeadername = attributes.getValue("name");
            String sipHeadervalue = attributes.getValue("value");
            // All five attributes are passed through as read, so any that are missing arrive as
            // null.
            ProvisioningData.AccountData.CustomSipHeader customSipHeader = mCurrentAccount.new CustomSipHeader(headers, action, methods, sipHeadername, sipHeadervalue);
            mCurrentAccount.customSipHeaderList.add(customSipHeader);
        } else if (localName.equalsIgnoreCase("gui_behaviour")) {
            if (mParsingGuiBehaviours) {
                // parse the gui behaviour data
                String behaviourName = attributes.getValue("name");
                String behaviourValue = attributes.getValue("value");
                // Each behaviour reads its name and value from attributes on the element itself
                // rather than from nested data elements.
                ESetting setting = mProvMap.getSetting("GuiBehaviour/"+behaviourName);
                if(setting != null){
                    try{
                        SimpleSettingValue sSetVal = (SimpleSettingValue)setting.getType().getInstance();
                        if(sSetVal instanceof SettingEncryptedString)
                            sSetVal.assign(behaviourValue);
                        else
                            sSetVal.deserializeSimple(behaviourValue);
                        mProvisioningData.getGuiBehaviours().add(mProvisioningData.new Data("GuiBehaviour/"+behaviourName, sSetVal));
                    }
                    catch(Exception e){
                        logError("Invalid value \"" + behaviourValue + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }
        } else if (localName.equalsIgnoreCase("elem")) {
            if (mParsingGuiView) {
                // parse the gui view element data
                String elemName = attributes.getValue("name");
                String sHide = attributes.getValue("hide");
                String sRO = attributes.getValue("ro");
                // Element names are qualified with the view's map name, giving the form
                // "<view>/<elem>".
                elemName = mCurrentGuiView.mapName+"/"+elemName;
                try{
                    // hide and ro are tri-state like the view's hide flag; an unreadable value is
                    // caught and logged, and the element is left out.
                    if(mCurrentGuiView != null)
                        mCurrentGuiView.elements.add(mProvisioningData.new GuiElement(elemName,
                            sHide == null ? null : new Variant(EVariantType.eBoolean, sHide).getBoolean(),
                            sRO != null ? new Variant(EVariantType.eBoolean, sRO).getBoolean() : null));
                }
                catch(Exception e){
                    logError("Invalid value for \"hide\" or \"ro\" attrribute for gui view element \"" + elemName + "\".");
                }
            }
        } else if (localName.equalsIgnoreCase("ext")) {
        } else if (localName.equalsIgnoreCase("ldap_map")) {
            if (mParsingLdapMap) {
                // parse the ldap data and its field mapping

                String ldapValue = attributes.getValue("value");
                String ldapName = attributes.getValue("name");
                // One ldap_map yields two entries: the filter attribute under "LdapData/<name>"
                // and the value attribute under "LdapMapData/<name>".
                ESetting setting = mProvMap.getSetting("LdapData/"+ldapName);
                ESetting mapSetting = mProvMap.getSetting("LdapMapData/"+ldapName);
                if(setting != null){
                    try{
                        String filter = attributes.getValue("filter");
                        SimpleSettingValue sSetVal = (SimpleSettingValue)setting.getType().getInstance();
                        sSetVal.deserializeSimple(filter);
                        mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/"+ldapName, sSetVal));

                        SimpleSettingValue sMapVal = (SimpleSettingValue)mapSetting.getType().getInstance();
                        sMapVal.deserializeSimple(ldapValue);

                        mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapMapData/"+ldapName, sMapVal));
                    }
                    catch(Exception e){
                        logError("Invalid value \"" + ldapName + "\" for setting \"" + setting.getName() + "\".");
                    }
                }
            }
        } else if (localName.equalsIgnoreCase("dns_list")) {
            mParsingDns = true;
        } else if (localName.equalsIgnoreCase("dns")) {
            String dns = attributes.getValue("value");
            // At most two servers are kept, named dnsServer1 and dnsServer2; because the count is
            // never reset, any later dns elements are ignored, even in another dns_list.
            if (mParsingDns && mDnsCount < 2) {
                mDnsCount++;
                mProvisioningData.getCoreData().dnsServers.add(mProvisioningData.new DnsServer("CoreData/dns/dnsServer"+mDnsCount, dns));
            }
        }
    }

}
