/*
 * One notification of the EventDispatcher: a property name and its new value.
 */
package com.sytania;

/**
 * Notifica di una proprieta' con il suo nuovo valore.
 */
public final class PropertyNotification {

    private final String name;
    private final Object value;

    public PropertyNotification(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
