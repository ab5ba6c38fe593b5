/*
 * Keeps a list of weakly held observers, each optionally tied to setting groups, and hands each
 * live one to a notification action. Attaching adds an entry. Detaching and both notify methods
 * drop entries whose observer has been collected. The group-filtered notify calls only observers
 * subscribed to a group that contains one of the changed settings.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsObservableDelegate<T> implements IObservable<T> {

    /**
     * A copy-on-write list lets the loops below remove entries while iterating, because each loop
     * walks a snapshot taken when it started.
     */
    private final List<SettingsObserverEntry> m_observers;
    
    public SettingsObservableDelegate() {
        super();
        m_observers = new CopyOnWriteArrayList<SettingsObservableDelegate<T>.SettingsObserverEntry>();
    }

    private class SettingsObserverEntry {
        /**
         * A null groups array means the observer wants every notification.
         */
        SettingsObserverEntry(final WeakReference<T> weakReference, final ESettingGroup[] groups) {
            this.mWeakReference = weakReference;
            this.mGroups = groups;
        }
        /**
         * Held weakly so that attaching does not keep an observer alive. A collected observer
         * shows up as a null referent.
         */
        WeakReference<T> mWeakReference;
        ESettingGroup  [] mGroups;
    }
    
    @Override
    synchronized public void attachObserver(T observer) {
        if (observer==null) 
            throw new NullPointerException("observer is null");

        // There is no duplicate check, so attaching the same observer twice notifies it twice.
        m_observers.add(new SettingsObserverEntry(new WeakReference<T>(observer), null));
        
    }

    synchronized public void attachObserver(T observer, ESettingGroup[] groups) {
        if (observer==null) 
            throw new NullPointerException("observer is null");
        
        m_observers.add(new SettingsObserverEntry(new WeakReference<T>(observer), groups));
    }

    @Override
    synchronized public void detachObserver(T observer) {
        if (observer==null) 
            throw new NullPointerException("observer is null");
        
        // Compares by identity and removes every entry for this observer, plus any entry whose
        // observer was collected.
        for (SettingsObserverEntry entry : m_observers) {
            T value = entry.mWeakReference.get();
            if (value==null || value==observer) {
                m_observers.remove(entry);
            }
        }
    }

    /**
     * The action runs while this object's lock is held. It is called for each live entry in list
     * order, whatever groups the entry has.
     */
    synchronized public void notifyObserver(INotificationAction<T> notificationAction) {
        for (SettingsObserverEntry entry : m_observers) {
            T value = entry.mWeakReference.get();
            if (value==null)
                m_observers.remove(entry);
            else
                notificationAction.execute(value);
        }
    }
    
    synchronized public void notifyObserver(INotificationAction<T> notificationAction, Set<ESetting>  settings) {
        for (SettingsObserverEntry entry : m_observers) {
            T value = entry.mWeakReference.get();
            if (value==null)
                m_observers.remove(entry);
            else {
                // An entry with groups matches if any changed setting lies in any of its groups.
                // An empty groups array or an empty settings set never matches.
                boolean groupMatches = false;
                if (entry.mGroups==null) {
                    groupMatches = true;
                }
                else {
                    for (ESettingGroup group : entry.mGroups) {
                        for (ESetting setting : settings) {
                            if (setting.isInGroup(group)) {
                                groupMatches = true;
                                break;
                            }
                        }
                        if (groupMatches)
                            break;
                    }
                }
                if (groupMatches)
                    notificationAction.execute(value);
            }
                
        }
    }

}
