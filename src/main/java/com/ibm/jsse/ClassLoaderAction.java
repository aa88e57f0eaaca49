package com.ibm.jsse;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Creates a package checking class loader over a path with privileges.
 */
class ClassLoaderAction implements PrivilegedAction {
    private File[] paths;
    private ClassLoader parent;

    ClassLoaderAction(String path, File[] paths, ClassLoader parent) {
        this.paths = paths;
        this.parent = parent;
    }

    public Object run() {
        return new PackageCheckingClassLoader(JsseBootstrap.toUrlArray(paths), parent);
    }
}
