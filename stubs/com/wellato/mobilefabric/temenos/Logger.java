/*
 * Stand-in for the platform's logging facade, which no registry serves. It hands every line on to
 * SLF4J: "{}" placeholders are filled from the arguments, and a trailing Throwable is logged as one.
 */
package com.wellato.mobilefabric.temenos;

import java.util.Arrays;

import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public final class Logger {

    /** The tag passed first to every call. */
    public static final String T = "T";

    private final org.slf4j.Logger delegate;

    private Logger(final Class<?> owner) {
        this.delegate = LoggerFactory.getLogger(owner);
    }

    public static Logger getLogger(final Class<?> owner) {
        return new Logger(owner);
    }

    public Level D() {
        return new Level(0);
    }

    public Level I() {
        return new Level(1);
    }

    public Level W() {
        return new Level(2);
    }

    public Level E() {
        return new Level(3);
    }

    /** One level of the logger; each method logs at that level whatever its name. */
    public final class Level {

        private final int level;

        private Level(final int level) {
            this.level = level;
        }

        public void debugLog(final String tag, final String message, final Object... arguments) {
            log(message, arguments);
        }

        public void infoLog(final String tag, final String message, final Object... arguments) {
            log(message, arguments);
        }

        public void warnLog(final String tag, final String message, final Object... arguments) {
            log(message, arguments);
        }

        public void errorLog(final String tag, final String message, final Object... arguments) {
            log(message, arguments);
        }

        private void log(final String message, final Object[] arguments) {
            Object[] args = arguments == null ? new Object[0] : arguments;
            Throwable thrown = null;
            if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
                args = Arrays.copyOf(args, args.length - 1);
            }
            final String text = MessageFormatter.basicArrayFormat(message, args);
            switch (level) {
                case 0:
                    delegate.debug(text, thrown);
                    break;
                case 1:
                    delegate.info(text, thrown);
                    break;
                case 2:
                    delegate.warn(text, thrown);
                    break;
                default:
                    delegate.error(text, thrown);
                    break;
            }
        }
    }
}
