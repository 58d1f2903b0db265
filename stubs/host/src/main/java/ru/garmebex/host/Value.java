// Stand-in for the host program, which can't be had here: it loads a module and drives its executions.
package ru.garmebex.host;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.ISetting;

/**
 * A message or a setting: one value.
 */
public class Value implements IMessage, ISetting {

    private final Object value;

    public Value(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
