/*
 * Stand-in for the IBM WebSphere traditional context manager, which no registry serves: it checks
 * the subject's user name and password against the in-process stand-in cell.
 */
package com.ibm.ws.security.core;

import com.ibm.websphere.security.WSSecurityException;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.callback.PasswordCallback;

import standin.websphere.Cell;

public final class ContextManager {

    ContextManager() {
    }

    public void setInvocationSubject(Subject subject) throws WSSecurityException {
        String user = subject.getPrincipals().stream().map(Principal::getName).findFirst().orElse(null);
        String password = subject.getPrivateCredentials(PasswordCallback.class).stream()
                .map(callback -> new String(callback.getPassword())).findFirst().orElse(null);
        if (!Cell.local().authenticates(user, password)) {
            throw new WSSecurityException("Authentication failed for user " + user);
        }
    }
}
