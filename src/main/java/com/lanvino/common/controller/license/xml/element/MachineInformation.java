/*
 * Describes a machine through its network address, disk identifiers, a motherboard string and a
 * Hardware list of typed items. Setters return this, so a caller can build the whole record in one
 * chained expression, and getters hand back the stored values. Nothing is validated or defaulted,
 * so any part left unset reads as null.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class MachineInformation implements Serializable
{
    private static final long serialVersionUID = 2555242804482418189L;

    private String _macAddress;
    private String _harddiskPnpId;
    private String _harddiskSn;
    private String _motherboard;
    private Hardware _hardware;

    public String getHarddiskPnpId()
    {
        return _harddiskPnpId;
    }

    public String getHarddiskSn()
    {
        return _harddiskSn;
    }


    /**
     * Returns the held Hardware itself, so items added through it afterwards appear in this record
     * too.
     */
    public Hardware getHardware()
    {
        return _hardware;
    }

    public String getMacAddress()
    {
        return _macAddress;
    }


    public String getMotherboard()
    {
        return _motherboard;
    }

    public MachineInformation setHarddiskPnpId(String harddiskPnpId)
	{
		_harddiskPnpId = harddiskPnpId;
		return this;
	}

    public MachineInformation setHarddiskSn(String harddiskSn)
	{
		_harddiskSn = harddiskSn;
		return this;
	}

    public MachineInformation setHardware(Hardware hardware)
	{
		_hardware = hardware;
		return this;
	}

    public MachineInformation setMacAddress(String macAddress)
	{
		_macAddress = macAddress;
		return this;
	}
	
    public MachineInformation setMotherboard(String motherboard)
	{
		_motherboard = motherboard;
		return this;
	}

}
