/*
 * Part of the WebSphere traditional stand-in: the cell's configuration repository. Config objects
 * have a type, a display name, attributes and a parent; changes are made in a workspace per
 * Session and reach the saved configuration only on save (discard drops them).
 */
package standin.websphere;

import static com.ibm.websphere.management.configservice.ConfigServiceHelper.ID_KEY;
import static com.ibm.websphere.management.configservice.ConfigServiceHelper.NAME_KEY;
import static com.ibm.websphere.management.configservice.ConfigServiceHelper.TYPE_KEY;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

final class ConfigStore {

    /** Names a config object answers to besides its display name, such as a server's group form. */
    static final String ALIAS = "scopeAlias";

    static final class ConfigObject {
        final String id;
        final String type;
        final String parentId;
        final Map<String, Object> attributes = new LinkedHashMap<>();

        ConfigObject(String id, String type, String parentId) {
            this.id = id;
            this.type = type;
            this.parentId = parentId;
        }

        String name() {
            Object name = attributes.containsKey("name") ? attributes.get("name") : attributes.get("alias");
            return name == null ? type : String.valueOf(name);
        }

        ConfigObject copy() {
            ConfigObject copy = new ConfigObject(id, type, parentId);
            attributes.forEach((key, value) -> copy.attributes.put(key, value instanceof AttributeList ? new AttributeList((AttributeList) value)
                    : value instanceof List ? new ArrayList<>((List<?>) value) : value));
            return copy;
        }
    }

    private final AtomicLong ids = new AtomicLong();
    private Map<String, ConfigObject> saved = new LinkedHashMap<>();
    private final Map<Session, Map<String, ConfigObject>> workspaces = new HashMap<>();

    /** Adds an object straight to the saved configuration, as the cell itself does. */
    synchronized ConfigObject createSaved(String parentId, String type, Map<String, Object> attributes) {
        ConfigObject object = new ConfigObject(type + "_" + ids.incrementAndGet(), type, parentId);
        object.attributes.putAll(attributes);
        saved.put(object.id, object);
        return object;
    }

    synchronized void deleteSaved(String type, String name) {
        for (ConfigObject object : new ArrayList<>(saved.values())) {
            if (object.type.equals(type) && object.name().equals(name)) {
                remove(saved, object.id);
            }
        }
    }

    private Map<String, ConfigObject> workspace(Session session) {
        return workspaces.computeIfAbsent(session, key -> {
            Map<String, ConfigObject> copy = new LinkedHashMap<>();
            saved.values().forEach(object -> copy.put(object.id, object.copy()));
            return copy;
        });
    }

    synchronized ObjectName create(Session session, ObjectName parent, String attributeName, String type, AttributeList attributes) {
        Map<String, ConfigObject> workspace = workspace(session);
        ConfigObject object = new ConfigObject((type.isEmpty() ? attributeName : type) + "_" + ids.incrementAndGet(),
                type.isEmpty() ? attributeName : type, find(workspace, parent).id);
        for (Object attribute : attributes) {
            object.attributes.put(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
        }
        workspace.put(object.id, object);
        return objectName(object);
    }

    @SuppressWarnings("unchecked")
    synchronized void addElement(Session session, ObjectName target, String attributeName, Object value) {
        ConfigObject object = find(workspace(session), target);
        ((List<Object>) object.attributes.computeIfAbsent(attributeName, key -> new ArrayList<>())).add(value);
    }

    synchronized ObjectName[] query(Session session, ObjectName scope, ObjectName pattern) {
        Map<String, ConfigObject> workspace = workspace(session);
        String scopeId = scope == null ? null : find(workspace, scope).id;
        String type = pattern == null ? null : pattern.getKeyProperty(TYPE_KEY);
        String name = pattern == null ? null : ConfigServiceHelper.unquoteIfNeeded(pattern.getKeyProperty(NAME_KEY));
        List<ObjectName> found = new ArrayList<>();
        for (ConfigObject object : workspace.values()) {
            if ((type == null || type.equals(object.type)) && (name == null || name.equals(object.name())
                    || name.equals(object.attributes.get(ALIAS))) && (scopeId == null || isWithin(workspace, object, scopeId))) {
                found.add(objectName(object));
            }
        }
        return found.toArray(new ObjectName[0]);
    }

    /** Objects of the type within the scope, and of the name when one is given. */
    synchronized ObjectName[] ofType(Session session, String type, String name, ObjectName scope) {
        return query(session, scope, ConfigServiceHelper.createObjectName(null, type, name));
    }

    synchronized void delete(Session session, ObjectName target) {
        Map<String, ConfigObject> workspace = workspace(session);
        remove(workspace, find(workspace, target).id);
    }

    synchronized Object getAttribute(Session session, ObjectName target, String name) {
        return find(workspace(session), target).attributes.get(name);
    }

    synchronized void setAttributes(Session session, ObjectName target, AttributeList attributes) {
        ConfigObject object = find(workspace(session), target);
        for (Object attribute : attributes) {
            object.attributes.put(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
        }
    }

    /** Resolves a containment path such as "Node=n1" or "Deployment=app:ApplicationDeployment:". */
    synchronized ObjectName[] resolve(Session session, String path) {
        Map<String, ConfigObject> workspace = workspace(session);
        List<ConfigObject> matches = null;
        for (String segment : path.split(":")) {
            if (segment.isEmpty()) {
                continue;
            }
            String type = segment.contains("=") ? segment.substring(0, segment.indexOf('=')) : segment;
            String name = segment.contains("=") ? segment.substring(segment.indexOf('=') + 1) : null;
            List<ConfigObject> next = new ArrayList<>();
            for (ConfigObject object : workspace.values()) {
                boolean under = matches == null || matches.stream().anyMatch(parent -> isWithin(workspace, object, parent.id) && object != parent);
                if (under && object.type.equals(type) && (name == null || name.equals(object.name()))) {
                    next.add(object);
                }
            }
            matches = next;
        }
        if (matches == null || matches.isEmpty()) {
            throw new IllegalArgumentException("Nothing resolves for containment path " + path);
        }
        return matches.stream().map(ConfigStore::objectName).toArray(ObjectName[]::new);
    }

    /**
     * This stub copies a session's workspace from the saved configuration when the session first
     * uses it, and on save it replaces the whole saved configuration with that copy. Changes
     * another session saved in the meantime are therefore dropped without any conflict check,
     * unlike WebSphere's configuration service, whose save takes an overwrite-on-conflict flag.
     */
    synchronized void save(Session session) {
        Map<String, ConfigObject> workspace = workspaces.remove(session);
        if (workspace != null) {
            saved = workspace;
        }
    }

    synchronized void discard(Session session) {
        workspaces.remove(session);
    }

    private static ConfigObject find(Map<String, ConfigObject> workspace, ObjectName name) {
        ConfigObject object = name == null ? null : workspace.get(name.getKeyProperty(ID_KEY));
        if (object == null) {
            throw new IllegalArgumentException("No config object " + name);
        }
        return object;
    }

    private static boolean isWithin(Map<String, ConfigObject> workspace, ConfigObject object, String ancestorId) {
        for (ConfigObject current = object; current != null; current = current.parentId == null ? null : workspace.get(current.parentId)) {
            if (current.id.equals(ancestorId)) {
                return true;
            }
        }
        return false;
    }

    private static void remove(Map<String, ConfigObject> workspace, String id) {
        workspace.remove(id);
        for (ConfigObject child : new ArrayList<>(workspace.values())) {
            if (id.equals(child.parentId)) {
                remove(workspace, child.id);
            }
        }
    }

    static ObjectName objectName(ConfigObject object) {
        try {
            return new ObjectName(ConfigServiceHelper.DOMAIN + ":" + NAME_KEY + "=" + ConfigServiceHelper.quoteIfNeeded(object.name())
                    + "," + TYPE_KEY + "=" + object.type + "," + ID_KEY + "=" + object.id);
        } catch (MalformedObjectNameException e) {
            throw new IllegalStateException(e);
        }
    }
}
