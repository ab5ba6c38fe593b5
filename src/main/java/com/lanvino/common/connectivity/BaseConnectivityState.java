package com.lanvino.common.connectivity;

import com.lanvino.common.connectivity.ConnectivityController.EStates;
import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A state of the connectivity controller's state machine. Every event is ignored unless a state
 * overrides it. A state is alive from onEnter until onExit; the timers it created are cancelled
 * on exit.
 */
abstract class BaseConnectivityState {

	public EStates type;

	protected volatile boolean _alive = false;

	private final List<Timer> mTimers = new ArrayList<Timer>();

	public boolean onEnter() {
		_alive = true;
		return true;
	}

	public boolean onEnter(boolean ipSameAsPrevious) {
		return onEnter();
	}

	public boolean onEnter(String ipAddress) {
		return onEnter(false);
	}

	public boolean onEnter(String ipAddress, ECellType cellType) {
		return onEnter(ipAddress);
	}

	public void onExit() {
		_alive = false;
		synchronized (mTimers) {
			for (Timer timer : mTimers)
				timer.cancel();
			mTimers.clear();
		}
	}

	/**
	 * @return the IP address of the connection this state stands for, or null
	 */
	public String getIPAddress() {
		return null;
	}

	/**
	 * Starts a timer thread named name that calls onTimeout() once, delayMs from now.
	 */
	protected Timer CreateTimer(String name, long delayMs) {
		Timer timer = new Timer(name, true);
		synchronized (mTimers) {
			mTimers.add(timer);
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				onTimeout();
			}
		}, delayMs);
		return timer;
	}

	public void onTimeout() {
	}

	/** The telephony data connection came up on a cell network of this type. */
	public void onCell(ECellType cellType) {
	}

	/** The telephony data connection went down. */
	public void onCellDisconnected() {
	}

	/** The telephony data connection is suspended. */
	public void onSuspended() {
	}

	/** The phone radio was switched off. */
	public void onPowerOff() {
	}

	/** The system reports a cellular network connected. */
	public void onConnectedCell(ECellType cellType) {
	}

	/** The system reports a WiFi network connected. */
	public void onConnectedWifi() {
	}

	/** The system reports no network connected. */
	public void onDisconnected() {
	}
}
