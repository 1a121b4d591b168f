/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.cmdframework;

import com.ibm.websphere.management.Session;

import javax.management.ObjectName;

public interface AdminCommand {

    void setParameter(String name, Object value) throws CommandException;

    void setConfigSession(Session session) throws CommandException;

    void setTargetObject(ObjectName target) throws CommandException;

    void execute();

    CommandResult getCommandResult();
}
