/*
 * Collects the values of a client license as a serializable bean, including a nested Message,
 * Signature, Refresh and MachineInformation. Each field is filled through its own void setter, and
 * no setter checks its input. Only the duration, the expiry and the Refresh block can be read back
 * through getters. Until they are set, int fields read 0, the long reads 0 and references read
 * null.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

@SuppressWarnings("unused")
public class ClientLicense implements Serializable
{
    private static final long serialVersionUID = 4517167207287056025L;
    
    private Message _message;
    private Signature _signature;
    private long _clientTime;
    private int _version;
    private int _expires;
    private String _instanceKey;
    private int _certificateId;
    private String _state;
    private String _brand;
    private String _machineHash;
    private int _duration;
    private String _key;
    private String _machineName;
    private Refresh _refresh;
    private MachineInformation _machineInformation;
    private String _language;
    private String _clientVersion;
    private String _userPortionAor;
    
	public int getDuration()
	{
		return _duration;
	}
	
	public int getExpires()
	{
		return _expires;
	}
	
	/**
	 * Returns the stored Refresh itself, not a copy, so changes made through its chained setters
	 * show up in this license.
	 */
	public Refresh getRefresh()
	{
		return _refresh;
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

    public void setDuration(int duration)
    {
        _duration = duration;
    }

    public void setExpires(int expires)
    {
        _expires = expires;
    }

    public void setInstanceKey(String instanceKey)
    {
        _instanceKey = instanceKey;
    }

    public void setKey(String key)
    {
        _key = key;
    }

    public void setLanguage(String language)
    {
        _language = language;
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

    /**
     * Stores the reference as given, so later changes to the passed Message remain visible through
     * this license.
     */
    public void setMessage(Message message)
    {
        _message = message;
    }

    public void setRefresh(Refresh refresh)
    {
        _refresh = refresh;
    }

    public void setSignature(Signature signature)
    {
        _signature = signature;
    }

    public void setState(String state)
    {
        _state = state;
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
