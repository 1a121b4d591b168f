/*
 * Stand-in for the IBM WebSphere traditional admin client class of this name, which no registry
 * serves. Only the members the deployer calls; the work is done by the stand-in cell in
 * stubs/standin/websphere.
 */
package com.ibm.websphere.management.configservice;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public final class ConfigServiceHelper {

    public static final String DOMAIN = "Websphere";
    public static final String TYPE_KEY = "_Websphere_Config_Data_Type";
    public static final String NAME_KEY = "_Websphere_Config_Data_Display_Name";
    public static final String ID_KEY = "_Websphere_Config_Data_Id";

    /** A pattern matching config objects of the type, and of the name when one is given. */
    public static ObjectName createObjectName(ObjectName unused, String type, String name) {
        try {
            StringBuilder text = new StringBuilder(DOMAIN).append(':').append(TYPE_KEY).append('=').append(type);
            if (name != null) {
                text.append(',').append(NAME_KEY).append('=').append(quoteIfNeeded(name));
            }
            return new ObjectName(text.append(",*").toString());
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void setAttributeValue(AttributeList attributes, String name, Object value) {
        for (int i = 0; i < attributes.size(); i++) {
            if (((Attribute) attributes.get(i)).getName().equals(name)) {
                attributes.set(i, new Attribute(name, value));
                return;
            }
        }
        attributes.add(new Attribute(name, value));
    }

    public static String quoteIfNeeded(String value) {
        return value.matches(".*[,=:\"*?\\\\\\n].*") ? ObjectName.quote(value) : value;
    }

    public static String unquoteIfNeeded(String value) {
        return value != null && value.startsWith("\"") ? ObjectName.unquote(value) : value;
    }

    private ConfigServiceHelper() {
    }
}
