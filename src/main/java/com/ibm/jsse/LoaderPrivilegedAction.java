/*
 * Builds a PathClassLoader over the given files as an action for AccessController.doPrivileged; an
 * IOException from building the loader passes out of run.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

/**
 * Creates a path class loader with privileges.
 */
class LoaderPrivilegedAction implements PrivilegedExceptionAction {
    private File[] paths;

    LoaderPrivilegedAction(File[] paths) {
        this.paths = paths;
    }

    public Object run() throws IOException {
        return new PathClassLoader(paths);
    }
}
