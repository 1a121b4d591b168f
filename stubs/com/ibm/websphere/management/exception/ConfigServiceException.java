/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.exception;

public class ConfigServiceException extends AdminException {

    private static final long serialVersionUID = 1L;

    public ConfigServiceException(String message) {
        super(message);
    }

    public ConfigServiceException(Throwable cause) {
        super(cause);
    }

    public ConfigServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
