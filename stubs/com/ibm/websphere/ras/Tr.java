/*
 * Stand-in for the IBM trace facility that WSSecurityException (served in the Liberty basics API
 * jar) registers with when it loads. The served logging SPI needs the server runtime behind it, so
 * registration here only hands back a component for the class.
 */
package com.ibm.websphere.ras;

public final class Tr {

    public static TraceComponent register(String name, Class<?> owner, String group, String bundle) {
        return new TraceComponent();
    }

    private Tr() {
    }
}
