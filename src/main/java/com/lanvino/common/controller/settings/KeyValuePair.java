/*
 * Pairs a key with a value and gives the pair value semantics: two pairs are equal when both parts
 * are equal, null parts included, and their hash codes agree with that.
 */
package com.lanvino.common.controller.settings;

public class KeyValuePair<K, V> {
    private final K mKey;
    private V mValue;

    public KeyValuePair(final K key, final V value) {
        mKey = key;
        mValue = value;
    }
    
 
    /**
     * Null-safe equality: two nulls match, and a null never matches a non-null.
     */
    private boolean eq(Object lh, Object rh) {
        return (lh == null) ? (rh == null) : lh.equals(rh);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof KeyValuePair) {
            KeyValuePair<?,?> kvp = (KeyValuePair<?,?>) obj;
            if (eq(mKey, kvp.getKey())) {
                if (eq(mValue, kvp.getValue())) {
                    result = true;
                }
            }
        }
        return result;
    }



    public K getKey() {
        return mKey;
    }

    public V getValue() {
        return mValue;
    }


    @Override
    public int hashCode() {
        int keyHc   = mKey   == null ? 0 : mKey  .hashCode();
        int valueHc = mValue == null ? 0 : mValue.hashCode();
        
        // XOR of the two hashes gives equal pairs equal hashes. A pair whose key and value hash
        // alike, such as "a"="a", hashes to 0, and so does a pair of two nulls.
        return keyHc ^ valueHc;
    }

    @Override
    public String toString() {
        // Null parts print as "null", so key x with a null value gives "x=null".
        return mKey+"="+mValue;
    }
    


}
