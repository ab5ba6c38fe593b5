/*
 * Counts the native trie calls that are running, so the native object is not freed in the middle
 * of one. Each of set, prefix, get, lookup and prefixWithValue raises a shared counter before
 * calling the native method and lowers it afterwards, all under one lock. finalize takes that lock
 * and waits until the counter is zero or about six seconds have passed, then calls delete to
 * release the native side. set passes native exceptions on to its caller. The other four catch
 * them and return null.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.suainterface.jni.TrieWrapper;
import com.lanvino.common.suainterface.jni.c_vector_char;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_char;
import com.lanvino.common.util.Log;

public class TrieWrapperWrapper extends TrieWrapper {
    /**
     * Number of native calls in flight. It is read and changed only while holding
     * mOperationInProgressLock, and it returns to zero once every call has left.
     */
    private int mReferenceCount = 0;
    /**
     * Serves both as the mutex for mReferenceCount and as the monitor that finalize waits on and
     * leave notifies.
     */
    private Object mOperationInProgressLock = new Object();

    public TrieWrapperWrapper() {
        Log.d("TrieWrapperWrapper", "TrieWrapperWrapper constructor");
    }

    /** Counts a native call as running. */
    private void enter() {
        synchronized (mOperationInProgressLock) {
            mReferenceCount++;
        }
    }

    /** Counts a native call as done and wakes finalize, which may be waiting for it. */
    private void leave() {
        synchronized (mOperationInProgressLock) {
            mReferenceCount--;
            mOperationInProgressLock.notify();
        }
    }

    @Override
    public void set(c_vector_long ids, c_vector_char keys, c_vector_char values, c_vector_int types) {
        enter();
        // The decrement sits in finally, so the count drops back even when the native call
        // throws, and the error still reaches the caller.
        try {
            super.set(ids, keys, values, types);
        } finally {
            leave();
        }
    }

    @Override
    public c_vector_long prefix(String prefix, int previous_count, int current_count) {
        enter();
        c_vector_long ret = null;
        // Any exception from the native call is caught here and the method returns null. Because
        // the catch swallows it, the leave call after the block still runs and the count stays
        // balanced.
        try {
            ret = super.prefix(prefix, previous_count, current_count);
        } catch (Exception e) {
        }
        leave();
        return ret;
    }

    @Override
    public c_vector_char get(long id, int type) {
        enter();
        c_vector_char ret = null;
        try {
            ret = super.get(id, type);
        } catch (Exception e) {
        }
        leave();
        return ret;
    }

    @Override
    public c_vector_long lookup(String key, int max) {
        enter();
        c_vector_long ret = null;
        try {
            ret = super.lookup(key, max);
        } catch (Exception e) {
        }
        leave();
        return ret;
    }

    @Override
    public c_vector_pair_long_char prefixWithValue(String prefix, int previous_count, int current_count) {
        enter();
        c_vector_pair_long_char ret = null;
        try {
            ret = super.prefixWithValue(prefix, previous_count, current_count);
        } catch (Exception e) {
        }
        leave();
        return ret;
    }

    @Override
    protected void finalize() {
        // need to make sure the reference count has reached 0
        long start = System.currentTimeMillis();
        synchronized (mOperationInProgressLock) {
            // The loop rechecks the count after each wait, because a notify from leave only means
            // one call finished while others may still be running.
            while (mReferenceCount > 0) {
                try {
                    // The wait is limited to 1000 ms per pass, so the elapsed-time check below
                    // still runs even if no leave arrives to notify.
                    mOperationInProgressLock.wait(1000);
                } catch (Exception e) {
                }
                // Stops waiting after 6000 ms. For example, if a call is still inside native code
                // after six passes, the loop breaks and delete runs anyway.
                if (System.currentTimeMillis() - start > 6000) {
                    break;
                }
            }
        }
        super.delete();

    }
}
