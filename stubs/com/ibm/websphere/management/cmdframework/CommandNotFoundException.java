/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.cmdframework;

public class CommandNotFoundException extends CommandException {

    private static final long serialVersionUID = 1L;

    public CommandNotFoundException(String message) {
        super(message);
    }

    public CommandNotFoundException(Throwable cause) {
        super(cause);
    }

    public CommandNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
