/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.cmdframework;

public class CommandMgrInitException extends CommandException {

    private static final long serialVersionUID = 1L;

    public CommandMgrInitException(String message) {
        super(message);
    }

    public CommandMgrInitException(Throwable cause) {
        super(cause);
    }

    public CommandMgrInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
