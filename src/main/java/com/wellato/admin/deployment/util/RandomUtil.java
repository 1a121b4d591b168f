/*
 * Produces random hex ids from one shared SecureRandom.
 */
package com.wellato.admin.deployment.util;

import java.security.SecureRandom;

public final class RandomUtil {

    private static SecureRandom numberGenerator = new SecureRandom();

    private static final long MSB = 0x8000000000000000L;

    public static String getUUID() {
        // Setting the top bit makes each long print as exactly 16 hex digits, so every id is 32
        // characters long.
        return (Long.toHexString(MSB | numberGenerator.nextLong()) + Long.toHexString(MSB | numberGenerator.nextLong()));
    }

    private RandomUtil() {

    }
}
