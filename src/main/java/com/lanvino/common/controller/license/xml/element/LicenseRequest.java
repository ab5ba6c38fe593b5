/*
 * Gathers the data of a license request: client identity, version and time, machine details,
 * license mode and a list of account entries. Each field has a plain getter and a void setter with
 * no checks, so callers fill it step by step and read it back one field at a time. Three fields
 * have defaults: an empty key source URL, a maximum subscriber string of "7" and an empty account
 * list. All other references start null, and the ints and the long start at 0.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LicenseRequest implements Serializable
{
    private static final long serialVersionUID = 8383039133122439848L;

    private int _version;
    private long _clientTime;
    private String _instanceKey;
    private int _certificateId;
    private String _language;
    private String _brand;
    private String _clientVersion;
    private String _machineHash;
    private String _machineName;
    private String _userPortionAor;
    private String _key;
    private String _keySourceUrl = "";
    private MachineInformation _machineInformation;
    private String _licenseMode;
    /**
     * Kept as a String, so a caller needing a count must parse it; nothing here checks that a
     * value passed to the setter is numeric.
     */
    private String _maximumSubscribers = "7";
    /**
     * Starts as an empty list, so getAccounts gives callers a list they can add to without
     * creating one first.
     */
    private List<AccountInfo> _accounts = new ArrayList<AccountInfo>();
    
    /**
     * One account entry with a type, state and user. The values are assigned only by the
     * constructor and there are no setters. As a static nested class, it can be created without a
     * LicenseRequest instance.
     */
    public static class AccountInfo {
        String _type, _state, _user;
        public AccountInfo(String type, String state, String user) {
            super();
            _type = type;
            _state = state;
            _user = user;
        }
        public String getState() {
            return _state;
        }
        public String getType() {
            return _type;
        }
        public String getUser() {
            return _user;
        }
    }

    /**
     * Returns the live list, not a copy: adding to it changes this request, and after
     * setAccounts(null) this returns null.
     */
    public List<AccountInfo> getAccounts() {
        return _accounts;
    }

    public String getBrand()
    {
        return _brand;
    }

    public int getCertificateId()
    {
        return _certificateId;
    }

    public long getClientTime()
    {
        return _clientTime;
    }

    public String getClientVersion()
    {
        return _clientVersion;
    }

    public String getInstanceKey()
    {
        return _instanceKey;
    }

    public String getKey()
    {
        return _key;
    }

    public String getKeySourceUrl()
    {
        return _keySourceUrl;
    }

    public String getLanguage()
    {
        return _language;
    }

    public String getLicenseMode() {
        return _licenseMode;
    }

    public String getMachineHash()
    {
        return _machineHash;
    }

    public MachineInformation getMachineInformation()
    {
        return _machineInformation;
    }

    public String getMachineName()
    {
        return _machineName;
    }

    public String getMaximumSubscribers() {
        return _maximumSubscribers;
    }

    public String getUserPortionAor()
    {
        return _userPortionAor;
    }

    public int getVersion()
    {
        return _version;
    }

    /**
     * Replaces the list reference instead of copying entries, so the caller's list and this
     * request see each other's later changes.
     */
    public void setAccounts(List<AccountInfo> accounts)
    {
        _accounts = accounts;
    }

    public void setBrand(String brand)
    {
        _brand = brand;
    }

    public void setCertificateId(int certificateId)
    {
        _certificateId = certificateId;
    }

    public void setClientTime(long clientTime)
    {
        _clientTime = clientTime;
    }

    public void setClientVersion(String clientVersion)
    {
        _clientVersion = clientVersion;
    }

    public void setInstanceKey(String instanceKey)
    {
        _instanceKey = instanceKey;
    }

    public void setKey(String key)
    {
        _key = key;
    }

    public void setKeySourceUrl(String keySourceUrl)
    {
        _keySourceUrl = keySourceUrl;
    }

    public void setLanguage(String language)
    {
        _language = language;
    }

    public void setLicenseMode(String licenseMode)
    {
        _licenseMode = licenseMode;
    }
    public void setMachineHash(String machineHash)
    {
        _machineHash = machineHash;
    }

    public void setMachineInformation(MachineInformation machineInformation)
    {
        _machineInformation = machineInformation;
    }

    public void setMachineName(String machineName)
    {
        _machineName = machineName;
    }

    public void setMaximumSubscribers(String maximumSubscribers)
    {
        _maximumSubscribers = maximumSubscribers;
    }

    public void setUserPortionAor(String userPortionAor)
    {
        _userPortionAor = userPortionAor;
    }

    public void setVersion(int version)
    {
        _version = version;
    }
}
