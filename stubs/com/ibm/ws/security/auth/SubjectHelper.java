/*
 * Stand-in for the IBM WebSphere traditional security helper of this name, which no registry
 * serves: it builds a subject carrying a user name and password.
 */
package com.ibm.ws.security.auth;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.callback.PasswordCallback;

public final class SubjectHelper {

    public static Subject createBasicAuthSubject(String realm, String userName, String password) {
        Subject subject = new Subject();
        Principal principal = () -> userName;
        subject.getPrincipals().add(principal);
        PasswordCallback credential = new PasswordCallback("password", false);
        credential.setPassword(password == null ? new char[0] : password.toCharArray());
        subject.getPrivateCredentials().add(credential);
        return subject;
    }

    private SubjectHelper() {
    }
}
