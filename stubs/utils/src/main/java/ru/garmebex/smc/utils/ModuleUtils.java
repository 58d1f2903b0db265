// Stand-in for the maker's utility module, which can't be had here: only the members that ImageUtils calls.
package ru.garmebex.smc.utils;

import java.util.LinkedList;
import java.util.List;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.exceptions.ModuleException;
import ru.garmebex.api.tools.ConfigurationTool;
import ru.garmebex.api.tools.execution.ExecutionContextTool;

/**
 * Reads message values and hands a module the messages of each source.
 */
public final class ModuleUtils {

    private ModuleUtils() {
    }

    public static boolean isBytes(IMessage message) {
        return message.getValue() instanceof byte[];
    }

    public static byte[] getBytes(IMessage message) {
        return (byte[]) message.getValue();
    }

    public static boolean isNumber(IMessage message) {
        return message.getValue() instanceof Number;
    }

    public static Number getNumber(IMessage message) {
        return (Number) message.getValue();
    }

    public static String getString(IMessage message) {
        return String.valueOf(message.getValue());
    }

    public static boolean isObjectArray(IMessage message) {
        return message.getValue() instanceof ObjectArray;
    }

    public static ObjectArray getObjectArray(IMessage message) {
        return (ObjectArray) message.getValue();
    }

    public static boolean isArrayContainArrays(ObjectArray objectArray) {
        return contains(objectArray, ObjectArray.class);
    }

    public static boolean isArrayContainNumber(ObjectArray objectArray) {
        return contains(objectArray, Number.class);
    }

    private static boolean contains(ObjectArray objectArray, Class<?> elementClass) {
        for (int i = 0; i < objectArray.size(); i++) {
            if (!elementClass.isInstance(objectArray.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static void processMessages(ConfigurationTool configurationTool, ExecutionContextTool executionContextTool,
                                       MessagesHandler handler) throws ModuleException {
        processMessages(configurationTool, executionContextTool, 0, handler);
    }

    /**
     * Calls the handler with a new list of the messages of each source, from the first source given on.
     */
    public static void processMessages(ConfigurationTool configurationTool, ExecutionContextTool executionContextTool,
                                       int firstSource, MessagesHandler handler) throws ModuleException {
        for (int sourceId = firstSource; sourceId < executionContextTool.countSource(); sourceId++) {
            try {
                handler.handle(sourceId, new LinkedList<>(executionContextTool.getMessages(sourceId)));
            } catch (ModuleException e) {
                throw e;
            } catch (Exception e) {
                throw new ModuleException(e.getMessage(), e);
            }
        }
    }

    @FunctionalInterface
    public interface MessagesHandler {

        void handle(int sourceId, List<IMessage> messages) throws Exception;
    }
}
