/*
 * Holds one value that is a string, an int or a boolean, or marks itself invalid; a type tag
 * decides which field of the value holder is current. Values come in through the constructors and
 * the set overloads, including parsing text as a requested type. The typed getters throw unless
 * the tag matches.
 */
package com.lanvino.common.controller.settings;

public class Variant {

    // internal nested class
    public static class VariantValue {
        /**
         * Only the field selected by the owning Variant's type is meaningful. The other fields
         * keep whatever was last stored in them.
         */
        String asString  = null;
        int    asInt     = 0;
        boolean asBoolean = false;
    }

    public enum EVariantType {
        eInvalid,
        eString,
        eInt,
        eBoolean
    }

    /**
     * Initialised at declaration, so it already exists when a constructor calls set.
     */
    private VariantValue mValue = new VariantValue();

    private EVariantType mType;

    public Variant() {
        setInvalid();
    }

    public Variant(final boolean value) {
        set(value);
    }

    public Variant(final int value) {
        set(value);
    }

    public Variant(final String value) {
        set(value);
    }

    public Variant(final Variant value) {
        set(value);
    }

    public Variant(final EVariantType type, final String value) {
        set(type, value);
    }


    /**
     * Two invalid variants compare equal. Only the field for the shared type is compared, so stale
     * values in the other fields are ignored.
     */
    public boolean equals(final Variant rhs) {
        boolean result = true;
        if (rhs == null || mType != rhs.mType) {
            result = false;
        }
        else {
            switch (mType) {
            case eString: {
                if (mValue.asString == null) {
                    if (rhs.mValue.asString != null) {
                        result = false;
                    }
                }
                else {
                    // Two null strings are equal, while a non-null string never equals a null one.
                    result = mValue.asString.equals(rhs.mValue.asString);
                }
            } break;
            case eInt: {
                if (mValue.asInt != rhs.mValue.asInt) {
                    result = false;
                }
             } break;
             case eBoolean: {
                 if (mValue.asBoolean != rhs.mValue.asBoolean) {
                     result = false;
                 }
              } break;
            case eInvalid: break; // result = true
            default: {
                result = false;
            }
            }
        }

        return result;
    }

    /**
     * The getters throw rather than convert, so check the type first or use toString for text.
     */
    public boolean getBoolean() {
        if (!isBoolean())
            throw new RuntimeException("Variant.getBoolean() Invalid type");
        return mValue.asBoolean;
    }

    public int getInt() {
        if (!isInt())
            throw new RuntimeException("Variant.getInt() Invalid type");
        return mValue.asInt;
    }

    public String getString() {
        if (!isString())
            throw new RuntimeException("Variant.getString() Invalid type");
        return mValue.asString;
    }

    public EVariantType getType() {
        return mType;
    }

    public boolean isBoolean() {
        return mType == EVariantType.eBoolean;
    }

    public boolean isInt() {
        return mType == EVariantType.eInt;
    }

    public boolean isString() {
        return mType == EVariantType.eString;
    }

    public boolean isValid() {
        return mType != EVariantType.eInvalid;
    }

    public void set(final boolean bOn) {
        mType = EVariantType.eBoolean;
        mValue.asBoolean = bOn;
    }

    public void set(final int nValue) {
        mType = EVariantType.eInt;
        mValue.asInt = nValue;
    }

    public void set(final String szValue) {
        mType = EVariantType.eString;
        mValue.asString = szValue;
    }

    /**
     * Copies the fields one by one, so the two variants do not share a value holder and later
     * changes to either stay separate.
     */
    public void set(final Variant rhs) {
        mType = rhs.mType;
        mValue.asString = rhs.mValue.asString;
        mValue.asInt = rhs.mValue.asInt;
        mValue.asBoolean = rhs.mValue.asBoolean;
    }

    /**
     * Parses text as the requested type. On failure the variant becomes invalid, so callers should
     * check isValid afterwards.
     */
    public void set(final EVariantType type, final String szValue) {
        mType = type;
        switch (mType) {
        case eString: {
            mValue.asString = szValue;
        } break;

        case eInt: {
            try {
                // Whitespace is trimmed, so " 42 " yields 42. A null string throws inside the try
                // and ends in the invalid state like any unparsable text, leaving the old int in
                // place.
                mValue.asInt = Integer.parseInt(szValue.trim());
            }
            catch (Exception exc) {
                // Exception means the string cannot be parsed as an int
                setInvalid();
            }
        } break;

        case eBoolean: {
            // After trimming, accepts true, yes or 1 and false, no or 0, with the words matched
            // case-insensitively. "YES" gives true, while "2" or null gives invalid.
            String sz = szValue == null ? "" : szValue.trim();
            if (   sz.equalsIgnoreCase("true")
                || sz.equalsIgnoreCase("yes")
                || sz.equals("1")) {
                mValue.asBoolean = true;
            }
            else if (   sz.equalsIgnoreCase("false")
                     || sz.equalsIgnoreCase("no")
                     || sz.equals("0")) {
                mValue.asBoolean = false;
            }
            else
                setInvalid();
        }
        default: break;
        }
    }

    /**
     * Only the tag changes. The stored fields stay, but the getters refuse them until a set call
     * picks a type again.
     */
    public void setInvalid() {
        mType = EVariantType.eInvalid;
    }

    @Override
    public String toString() {
        String rval;
        switch (mType) {
        // A string variant holding null returns null here, not text.
        case eString:  { rval = mValue.asString; } break;
        case eInt:     { rval = Integer.toString(mValue.asInt); } break;
        case eBoolean: { rval = mValue.asBoolean == true ? "true" : "false"; } break;
        // Invalid values print as the word Invalid, so this output cannot be told apart from a
        // string variant holding that word.
        case eInvalid: { rval = "Invalid"; } break;
        default:       { rval = "Unknown"; } break;
        }
        return rval;
    }
}
