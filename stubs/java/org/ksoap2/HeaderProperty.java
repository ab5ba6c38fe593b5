// Stand-in for the ksoap2 HTTP header pair (ksoap2 is not served from Maven Central).
package org.ksoap2;

public class HeaderProperty {

    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
