/*
 * Loads a configured JDBC driver class by name and reports every way of failing as
 * ClassNotFoundException. load first resolves the class without initializing it, rejects anything
 * that does not implement java.sql.Driver, and only then initializes it with Class.forName, whose
 * static initializer is where a JDBC driver registers itself with DriverManager.
 */
package com.elnenia.flow.ingest.util;

import java.sql.Driver;

/**
 * Explicit loading and registration of JDBC driver classes.
 */
public final class JdbcDriverLoader {
    /**
     * Static methods only; no instances.
     */
    private JdbcDriverLoader() {
    }

    /**
     * Loads and initializes the named JDBC driver class so it registers with the JDBC {@link
     * java.sql.DriverManager}.
     *
     * <p>Throws {@link ClassNotFoundException} when {@code className} is null or blank, when the class cannot
     * be resolved or loaded, or cannot link against its dependencies. A class that is not a {@link
     * Driver} is rejected as a {@link ClassNotFoundException}.
     */
    public static void load(String className) throws ClassNotFoundException {
        if (className == null || className.trim().isEmpty()) {
            throw new ClassNotFoundException("(no driver class configured)");
        }
        String name = className.trim();
        try {
            ClassLoader cl = classLoader();
            // loadClass does not run static initializers, so a class that is not a Driver is
            // rejected without any of its code running.
            Class<?> candidate = cl.loadClass(name);
            if (!Driver.class.isAssignableFrom(candidate)) {
                throw new ClassNotFoundException(name + " (not a java.sql.Driver)");
            }
            // Initialization runs here. An ExceptionInInitializerError thrown by a driver's static
            // block is a LinkageError, so it is caught below as well.
            Class.forName(name, true, cl);
        } catch (LinkageError ex) {
            // Covers NoClassDefFoundError (a dependency of the driver is missing) and ClassCircularityError,
            // which Class.forName's ClassNotFoundException contract does not surface.
            throw new ClassNotFoundException(name + " (" + ex + ")", ex);
        }
    }

    private static ClassLoader classLoader() {
        // Prefer this class's own loader; fall back to the system loader.
        ClassLoader own = JdbcDriverLoader.class.getClassLoader();
        return own != null ? own : ClassLoader.getSystemClassLoader();
    }
}
