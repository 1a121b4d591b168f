/*
 * Stand-in for the IBM WebSphere traditional security context of this name, which no registry
 * serves: it gives the context manager of this process.
 */
package com.ibm.ws.security.core;

public final class SecurityContext {

    private static final ContextManager CONTEXT_MANAGER = new ContextManager();

    public static ContextManager getContextManager() {
        return CONTEXT_MANAGER;
    }

    private SecurityContext() {
    }
}
