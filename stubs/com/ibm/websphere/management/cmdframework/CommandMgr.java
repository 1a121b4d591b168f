/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.cmdframework;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;

import java.util.LinkedHashMap;

import javax.management.MBeanException;
import javax.management.ObjectName;

/** Creates admin commands that run on the cell's CommandMgr MBean, inside a config session. */
public final class CommandMgr {

    private static final String[] EXECUTE_SIGNATURE = { String.class.getName(), LinkedHashMap.class.getName(),
            ObjectName.class.getName(), Session.class.getName() };

    private final AdminClient client;
    private final ObjectName manager;

    private CommandMgr(AdminClient client, ObjectName manager) {
        this.client = client;
        this.manager = manager;
    }

    public static CommandMgr getCommandMgr(AdminClient client) throws CommandMgrInitException {
        try {
            return new CommandMgr(client, client.queryNames(new ObjectName("WebSphere:type=CommandMgr,*"), null)
                    .iterator().next());
        } catch (Exception e) {
            throw new CommandMgrInitException("No command manager on the connection", e);
        }
    }

    public AdminCommand createCommand(String name) throws CommandNotFoundException {
        try {
            if (!(Boolean) client.invoke(manager, "hasCommand", new Object[] { name }, new String[] { String.class.getName() })) {
                throw new CommandNotFoundException(name);
            }
        } catch (CommandNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new CommandNotFoundException(name, e);
        }
        return new Command(name);
    }

    private final class Command implements AdminCommand {

        private final String name;
        private final LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        private ObjectName target;
        private Session session;
        private CommandResult result;

        private Command(String name) {
            this.name = name;
        }

        /**
         * This stub stores a parameter under any name, and the name reaches the cell's MBean only
         * when execute runs; the WebSphere command framework instead rejects a name the command
         * does not define as soon as it is set.
         */
        @Override
        public void setParameter(String parameter, Object value) {
            parameters.put(parameter, value);
        }

        @Override
        public void setConfigSession(Session configSession) {
            this.session = configSession;
        }

        @Override
        public void setTargetObject(ObjectName targetObject) {
            this.target = targetObject;
        }

        @Override
        public void execute() {
            try {
                result = new CommandResult(client.invoke(manager, "execute", new Object[] { name, parameters, target, session },
                        EXECUTE_SIGNATURE), null);
            } catch (MBeanException e) {
                result = new CommandResult(null, e.getTargetException());
            } catch (Exception e) {
                result = new CommandResult(null, e);
            }
        }

        @Override
        public CommandResult getCommandResult() {
            return result;
        }
    }
}
