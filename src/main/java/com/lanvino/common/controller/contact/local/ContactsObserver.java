package com.lanvino.common.controller.contact.local;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the phone's contacts provider and tells its listeners when the contacts change.
 * It registers itself with the content resolver when it is made.
 */
public class ContactsObserver extends ContentObserver
{
	public interface ContactsChangeListener
	{
		void onContactsChange();
	}

	private final Context mContext;
	private final CopyOnWriteArrayList<ContactsChangeListener> mListeners = new CopyOnWriteArrayList<ContactsChangeListener>();

	public ContactsObserver(Context context)
	{
		super(new Handler(Looper.getMainLooper()));
		mContext = context;
		mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
	}

	public static ContactsObserver register(Context context)
	{
		return new ContactsObserver(context);
	}

	public void unregister()
	{
		mContext.getContentResolver().unregisterContentObserver(this);
		mListeners.clear();
	}

	public void addContactsChangeListener(ContactsChangeListener listener)
	{
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	@Override
	public void onChange(boolean selfChange)
	{
		for (ContactsChangeListener listener : mListeners)
			listener.onContactsChange();
	}
}
