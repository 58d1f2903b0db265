// Stand-in for the host program's API, which can't be had here: only the members that ImageUtils calls.
package ru.garmebex.api.tools.execution;

import java.util.List;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.ObjectArray;

/**
 * One execution: its type, its input messages by source, and what the module adds to its output.
 */
public interface ExecutionContextTool {

    /**
     * @return "default", or the name of a mode such as "resize"
     */
    String getType();

    int countSource();

    List<IMessage> getMessages(int sourceId);

    void addMessage(byte[] value);

    /**
     * Adds each number as a message of its own.
     */
    void addMessage(List<? extends Number> values);

    void addMessage(ObjectArray value);

    void addError(String text);
}
