package com.wellato.admin.deployment;

/**
 * Raised by every deployer when a server operation cannot be carried out.
 */
public class DeploymentException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeploymentException(final String message) {
        super(message);
    }

    public DeploymentException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public DeploymentException(final Throwable cause) {
        super(cause);
    }
}
