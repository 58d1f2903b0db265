// Stand-in for the host program's API, which can't be had here: only the members that ImageUtils calls.
package ru.garmebex.api.enumeration;

/**
 * What an {@link ru.garmebex.api.dto.ObjectArray} holds: arrays, whole numbers, or any values.
 */
public enum ObjectType {
    OBJECT_ARRAY,
    INTEGER,
    VALUE_ANY
}
