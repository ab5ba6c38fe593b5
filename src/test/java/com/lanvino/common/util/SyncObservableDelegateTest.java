package com.lanvino.common.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SyncObservableDelegateTest {

	@Test
	public void observerDetachingItselfWhileNotifiedLeavesTheOthersNotifiedOnce() {
		final SyncObservableDelegate<Runnable> delegate = new SyncObservableDelegate<Runnable>();
		final List<String> calls = new ArrayList<String>();
		Runnable leaving = new Runnable() {
			@Override
			public void run() {
				calls.add("leaving");
				delegate.detachObserver(this);
			}
		};
		Runnable staying = new Runnable() {
			@Override
			public void run() {
				calls.add("staying");
			}
		};
		delegate.attachObserver(leaving);
		delegate.attachObserver(staying);
		delegate.attachObserver(staying);
		INotificationAction<Runnable> run = new INotificationAction<Runnable>() {
			@Override
			public void execute(Runnable observer) {
				observer.run();
			}
		};

		delegate.notifyObserver(run);
		delegate.notifyObserver(run);

		assertEquals("[leaving, staying, staying]", calls.toString());
	}
}
