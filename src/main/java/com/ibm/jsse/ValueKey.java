package com.ibm.jsse;

import java.security.AccessController;

/**
 * The key of a session value: its name and the access-control context that bound it.
 */
final class ValueKey {
    private String name;
    private Object owner;

    ValueKey(String name) {
        this.name = name;
        this.owner = currentOwner();
    }

    static Object currentOwner() {
        return AccessController.getContext();
    }

    Object getOwner() {
        return owner;
    }

    String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof ValueKey && name.equals(((ValueKey) o).name) && owner.equals(((ValueKey) o).owner);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
