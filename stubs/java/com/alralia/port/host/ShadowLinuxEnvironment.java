/*
 * Host stand-in: on a device, android.system.Os.setenv, unsetenv and getenv reach the process
 * environment through libcore.io.Linux, but under Robolectric those native calls do nothing and
 * getenv answers null. This shadow gives the tests and the start a process environment of their
 * own, kept in memory and falling back to the JVM's environment. It is not part of the app.
 */
package com.alralia.port.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowLinuxEnvironment extends ShadowLinux {
    /** Names set or unset in this process; an unset name maps to null. */
    private static final Map<String, String> variables = new HashMap<>();

    @Implementation
    protected String getenv(String name) {
        synchronized (variables) {
            return variables.containsKey(name) ? variables.get(name) : System.getenv(name);
        }
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) throws ErrnoException {
        if (name == null || name.isEmpty() || name.contains("=")) {
            throw new ErrnoException("setenv", OsConstants.EINVAL);
        }
        synchronized (variables) {
            if (overwrite || getenv(name) == null) {
                variables.put(name, value);
            }
        }
    }

    @Implementation
    protected void unsetenv(String name) {
        synchronized (variables) {
            variables.put(name, null);
        }
    }
}
