/*
 * Stand-in for the IBM trace component handed back by Tr.register (see Tr.java beside it).
 */
package com.ibm.websphere.ras;

public class TraceComponent {

    private final String name;

    TraceComponent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
