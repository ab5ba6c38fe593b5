package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class RCtrlBaseTest {

	interface IPingObserver extends IRealCtrlObserver {
		void onPing(String value);
	}

	interface IPingEvents {
		void ping(String value);
	}

	static class PingCtrl extends RCtrlBase<IPingObserver, IPingEvents> implements IPingEvents {
		@Override
		public void ping(final String value) {
			notifyObserver(new INotificationAction<IPingObserver>() {
				@Override
				public void execute(IPingObserver observer) {
					observer.onPing(value);
				}
			});
		}

		@Override
		public void shutDown() {
		}
	}

	static class Recorder implements IPingObserver {
		final List<String> seen = new ArrayList<String>();

		@Override
		public void onPing(String value) {
			seen.add(value);
		}

		@Override
		public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realController) {
		}
	}

	@Test
	public void eventsAreTheControllerAndReachAttachedObserversOnly() {
		PingCtrl ctrl = new PingCtrl();
		Recorder attached = new Recorder();
		Recorder detached = new Recorder();
		ctrl.getObservable().attachObserver(attached);
		ctrl.getObservable().attachObserver(detached);
		ctrl.getObservable().detachObserver(detached);

		assertSame(ctrl, ctrl.getEvents());
		ctrl.getEvents().ping("a");

		assertEquals(1, attached.seen.size());
		assertEquals("a", attached.seen.get(0));
		assertEquals(0, detached.seen.size());
	}
}
