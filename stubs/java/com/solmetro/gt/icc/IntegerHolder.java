// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.icc;

/**
 * An Integer a callee can set.
 */
public final class IntegerHolder {

    private Integer mValue;

    public IntegerHolder(int value) {
        mValue = value;
    }

    public Integer getValue() {
        return mValue;
    }

    public void setValue(Integer value) {
        mValue = value;
    }
}
