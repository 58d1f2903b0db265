// Stand-in for the host program's API, which can't be had here: only the members that ImageUtils calls.
package ru.garmebex.api.dto;

import java.util.ArrayList;
import java.util.List;

import ru.garmebex.api.enumeration.ObjectType;

/**
 * An array of values of one {@link ObjectType}, as a message carries it.
 */
public class ObjectArray {

    private final List<Object> values;
    private final ObjectType type;

    public ObjectArray(int capacity, ObjectType type) {
        this.values = new ArrayList<>(capacity);
        this.type = type;
    }

    public int size() {
        return values.size();
    }

    public Object get(int index) {
        return values.get(index);
    }

    public void add(Object value) {
        values.add(value);
    }

    public ObjectType getType() {
        return type;
    }
}
