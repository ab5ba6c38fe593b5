/*
 * Holds three integer settings for refresh checks, named as an interval range in percent, an
 * initial delay in seconds and a minimum interval in seconds. Setters return this for chaining and
 * getters return the raw values. Nothing checks sign or range, and a value never set reads as 0.
 */
package com.lanvino.common.controller.license.xml.element;

import java.io.Serializable;

public class Refresh implements Serializable
{
    private static final long serialVersionUID = 5971872492441748552L;

    private int _checkIntervalRangePercent;
    private int _initialCheckDelaySeconds;
    private int _minimumCheckIntervalSeconds;

	public int getCheckIntervalRangePercent()
	{
		return _checkIntervalRangePercent;
	}
	
	public int getInitialCheckDelaySeconds()
	{
		return _initialCheckDelaySeconds;
	}
	
	public int getMinimumCheckIntervalSeconds()
	{
		return _minimumCheckIntervalSeconds;
	}

    public Refresh setCheckIntervalRangePercent(int checkIntervalRangePercent)
	{
		_checkIntervalRangePercent = checkIntervalRangePercent;
		return this;
	}
	
    public Refresh setInitialCheckDelaySeconds(int initialCheckDelaySeconds)
	{
		_initialCheckDelaySeconds = initialCheckDelaySeconds;
		return this;
	}
	
    public Refresh setMinimumCheckIntervalSeconds(int minimumCheckIntervalSeconds)
	{
		_minimumCheckIntervalSeconds = minimumCheckIntervalSeconds;
		return this;
	}

}
