// Plain stand-in for the MDM SDK (sign-in/MDM service, not served by any registry): called members only.
package com.solmetro.gt.scheme;

/**
 * The application component that answers a custom scheme, if one was found.
 */
public final class SchemeTarget {

    private final String mPackageName;
    private final String mClassName;

    public SchemeTarget(String packageName, String className) {
        mPackageName = packageName;
        mClassName = className;
    }

    public boolean isResolved() {
        return mPackageName != null && mClassName != null;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getClassName() {
        return mClassName;
    }
}
