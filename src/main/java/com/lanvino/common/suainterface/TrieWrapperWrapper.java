package com.lanvino.common.suainterface;

import com.lanvino.common.suainterface.jni.TrieWrapper;
import com.lanvino.common.suainterface.jni.c_vector_char;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_char;
import com.lanvino.common.util.Log;

/**
 * Counts native calls still running so that finalize can hold off deleting the native trie while
 * one is in flight.
 */
public class TrieWrapperWrapper extends TrieWrapper {
    private int mReferenceCount = 0;
    private Object mOperationInProgressLock = new Object();

    public TrieWrapperWrapper() {
        Log.d("TrieWrapperWrapper", "TrieWrapperWrapper constructor");
    }

    @Override
    public void set(c_vector_long ids, c_vector_char keys, c_vector_char values, c_vector_int types) {
        synchronized (mOperationInProgressLock) {
            mReferenceCount++;
        }
        RuntimeException error = null;
        try {
            super.set(ids, keys, values, types);
        } catch (RuntimeException e) {
            error = e;
        }
        // The decrement sits after the catch, so the count drops back even when the native call
        // throws.
        synchronized (mOperationInProgressLock) {
            mReferenceCount--;
            try {
                mOperationInProgressLock.notify();
            } catch (Exception e) {
            }
        }
        if (error != null) {
            throw error;
        }
    }

    @Override
    public c_vector_long prefix(String prefix, int previous_count, int current_count) {
        synchronized (mOperationInProgressLock) {
            mReferenceCount++;
        }
        c_vector_long ret = null;
        try {
            ret = super.prefix(prefix, previous_count, current_count);
        } catch (Exception e) {
        }
        synchronized (mOperationInProgressLock) {
            mReferenceCount--;
            try {
                mOperationInProgressLock.notify();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    @Override
    public c_vector_char get(long id, int type) {
        synchronized (mOperationInProgressLock) {
            mReferenceCount++;
        }
        c_vector_char ret = null;
        try {
            ret = super.get(id, type);
        } catch (Exception e) {
        }
        synchronized (mOperationInProgressLock) {
            mReferenceCount--;
            try {
                mOperationInProgressLock.notify();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    @Override
    public c_vector_long lookup(String key, int max) {
        synchronized (mOperationInProgressLock) {
            mReferenceCount++;
        }
        c_vector_long ret = null;
        try {
            ret = super.lookup(key, max);
        } catch (Exception e) {
        }
        synchronized (mOperationInProgressLock) {
            mReferenceCount--;
            try {
                mOperationInProgressLock.notify();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    @Override
    public c_vector_pair_long_char prefixWithValue(String prefix, int previous_count, int current_count) {
        synchronized (mOperationInProgressLock) {
            mReferenceCount++;
        }
        c_vector_pair_long_char ret = null;
        try {
            ret = super.prefixWithValue(prefix, previous_count, current_count);
        } catch (Exception e) {
        }
        synchronized (mOperationInProgressLock) {
            mReferenceCount--;
            try {
                mOperationInProgressLock.notify();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Deletes the native object even if calls are still counted, once 6000 ms have passed since
     * entering. The loop never runs past that limit.
     */
    @Override
    protected void finalize() {
        // need to make sure the reference count has reached 0
        long start = System.currentTimeMillis();
        synchronized (mOperationInProgressLock) {
            while (mReferenceCount > 0) {
                try {
                    mOperationInProgressLock.wait(1000);
                } catch (Exception e) {
                }
                if (System.currentTimeMillis() - start > 6000) {
                    break;
                }
            }
        }
        super.delete();

    }
}
