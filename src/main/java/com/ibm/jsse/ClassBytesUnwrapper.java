package com.ibm.jsse;

/**
 * Turns the bytes of a class file into a class.
 */
class ClassBytesUnwrapper extends ClassLoader {

    Class toClass(byte[] classBytes) {
        return defineClass(null, classBytes, 0, classBytes.length);
    }
}
