// Stand-in for the host program, which can't be had here: it loads a module and drives its executions.
package ru.garmebex.host;

import java.util.ArrayList;
import java.util.List;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.tools.execution.ExecutionContextTool;

/**
 * One execution with a single source of input messages; collects the messages and errors that the module adds.
 */
public class ExecutionContext implements ExecutionContextTool {

    public final List<IMessage> output = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    private final String type;
    private final List<IMessage> input;

    public ExecutionContext(String type, List<IMessage> input) {
        this.type = type;
        this.input = input;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int countSource() {
        return 1;
    }

    @Override
    public List<IMessage> getMessages(int sourceId) {
        return input;
    }

    @Override
    public void addMessage(byte[] value) {
        output.add(new Value(value));
    }

    @Override
    public void addMessage(List<? extends Number> values) {
        values.forEach(number -> output.add(new Value(number)));
    }

    @Override
    public void addMessage(ObjectArray value) {
        output.add(new Value(value));
    }

    @Override
    public void addError(String text) {
        errors.add(text);
    }
}
