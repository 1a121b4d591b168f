/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management;

import java.io.Serializable;
import java.util.UUID;

/** A configuration workspace: changes made under one session stay apart until it is saved. */
public class Session implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString();

    @Override
    public boolean equals(Object other) {
        return other instanceof Session && id.equals(((Session) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
