package com.wellato.admin.deployment.util;

import com.wellato.mobilefabric.temenos.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Reads and stores the Secrret key from the property file.
 */
public enum ServerPropertiesUtils {

    /**
     * Secret key for server deployer.
     */
    SERVER_DEPLOYER_KEY;

    private static Properties keyProperties;

    private static final String SECRETKEY_PROPS_FILE = "/konyserverdeployer.properties";

    private static final Logger LOGGER = Logger.getLogger(ServerPropertiesUtils.class);

    private String value;

    /**
     * Read property file secrect key and load the values.
     */
    private void loadSecretKeyProperties() {
        keyProperties = new Properties();
        InputStream input = null;
        try {
            input = getClass().getResourceAsStream(SECRETKEY_PROPS_FILE);

            if (input != null) {
                keyProperties.load(input);
            }

        } catch (IOException ex) {
            LOGGER.D().debugLog(Logger.T, "error while reading property files", ex);
        } finally {
            IOUtils.closeQuietly(input, null);
        }

        value = (String) keyProperties.get(toString());
    }

    /**
     * Return the value corresponding to the enum and if it null read property and return the value.
     */
    public String getValue() {
        if (null == value) {
            loadSecretKeyProperties();

        }
        return value;
    }
}
