/*
 * Stand-in for the named debug logs of the larger server, which no registry serves. It keeps only
 * the members that this library calls, and writes each call as one line to System.err.
 */
package com.sun.identity.shared.debug;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A named debug log. Messages are written only when the system property {@code debug.message} is
 * {@code true}; warnings and errors are always written.
 */
public class Debug {
    private static final ConcurrentMap<String, Debug> INSTANCES = new ConcurrentHashMap<String, Debug>();

    private final String name;

    private Debug(String name) {
        this.name = name;
    }

    /**
     * Returns the log of the given name, one instance per name.
     *
     * @param name Log name, such as "amAuth".
     *
     * @return The log.
     */
    public static Debug getInstance(String name) {
        return INSTANCES.computeIfAbsent(name, Debug::new);
    }

    /**
     * Tells whether messages are written.
     *
     * @return True when the system property {@code debug.message} is {@code true}.
     */
    public boolean messageEnabled() {
        return Boolean.getBoolean("debug.message");
    }

    /**
     * Writes a message, when messages are enabled.
     *
     * @param msg Message.
     */
    public void message(String msg) {
        if (messageEnabled()) {
            write("MESSAGE", msg);
        }
    }

    /**
     * Writes a warning.
     *
     * @param msg Message.
     */
    public void warning(String msg) {
        write("WARNING", msg);
    }

    /**
     * Writes an error with the throwable that caused it.
     *
     * @param msg Message.
     * @param t Cause.
     */
    public void error(String msg, Throwable t) {
        write("ERROR", msg + " " + t);
    }

    /**
     * Writes an error, each "{}" in the message filled with the next argument.
     *
     * @param msg Message with "{}" placeholders.
     * @param args Arguments.
     */
    public void error(String msg, Object... args) {
        StringBuilder result = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int index = msg.indexOf("{}", start);
            if (index < 0) {
                break;
            }
            result.append(msg, start, index).append(arg);
            start = index + 2;
        }
        write("ERROR", result.append(msg.substring(start)).toString());
    }

    private void write(String level, String msg) {
        System.err.println(name + " " + level + ": " + msg);
    }
}
