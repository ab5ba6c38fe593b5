package com.lanvino.common.connectivity;

/**
 * A state with a data connection: on entering it reads the connection's IP address and network
 * interface through updateNetworkParams().
 */
abstract class BaseConnectedState extends BaseConnectivityState implements ConnectivityController.INetworkParams {

	protected String mIpAddr = "";

	protected String mNetworkIfcName = "";

	@Override
	public boolean onEnter() {
		super.onEnter();
		updateNetworkParams();
		return true;
	}

	@Override
	public String getIPAddress() {
		return mIpAddr;
	}

	@Override
	public void setIPAddress(String value) {
		mIpAddr = value;
	}

	@Override
	public void setNetworkIfcName(String value) {
		mNetworkIfcName = value;
	}

	/**
	 * Reads the current IP address and interface into this state through the setters.
	 */
	protected abstract void updateNetworkParams();
}
