/*
 * Stand-in for the IBM trace component handed back by Tr.register (see Tr.java beside it).
 */
package com.ibm.websphere.ras;

public class TraceComponent {

    TraceComponent() {
    }
}
