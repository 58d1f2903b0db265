// Stand-in for the host program, which can't be had here: it loads a module and drives its executions.
package ru.garmebex.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.exceptions.ModuleException;
import ru.garmebex.api.module.Module;

/**
 * Loads ImageUtils as the host does and runs executions on it from the command line:
 * <pre>type=&lt;mode&gt; width=&lt;n&gt; height=&lt;n&gt; [-- [context=&lt;name&gt;] [key=value ...] message ...] ...</pre>
 * A message is a whole number, {@code @path} (the file's bytes), {@code [...]} (a nested array) or a text.
 * Images that come out are written as numbered .jpg files into the folder {@code -Dout} (target/out by default).
 */
public class Host {

    private static final String MODULE_CLASS = "ru.garmebex.smcmodules.module.ImageUtils";

    public static void main(String[] args) throws Exception {
        final Path folder = Path.of(System.getProperty("out", "target/out"));
        Files.createDirectories(folder);
        final Configuration configuration = new Configuration();
        int i = 0;
        for (; i < args.length && !args[i].equals("--"); i++) {
            set(configuration, args[i]);
        }
        final Module module = load();
        try {
            module.start(configuration);
        } catch (ModuleException e) {
            System.out.println("error: " + e.getMessage());
            return;
        }
        int images = 0;
        while (i < args.length) {
            i++;
            String type = "default";
            if (i < args.length && args[i].startsWith("context=")) {
                type = args[i++].substring("context=".length());
            }
            boolean changed = false;
            for (; i < args.length && args[i].matches("\\w+=.*"); i++) {
                set(configuration, args[i]);
                changed = true;
            }
            final List<IMessage> input = new ArrayList<>();
            for (; i < args.length && !args[i].equals("--"); i++) {
                input.add(new Value(parse(args[i])));
            }
            final ExecutionContext context = new ExecutionContext(type, input);
            try {
                if (changed) {
                    module.update(configuration);
                }
                module.process(configuration, context);
            } catch (ModuleException e) {
                context.addError(e.getMessage());
            }
            final List<String> numbers = new ArrayList<>();
            for (IMessage message : context.output) {
                final Object value = message.getValue();
                if (value instanceof Number) {
                    numbers.add(value.toString());
                    continue;
                }
                printNumbers(numbers);
                if (value instanceof byte[]) {
                    final Path file = folder.resolve(++images + ".jpg");
                    Files.write(file, (byte[]) value);
                    System.out.println(file);
                } else {
                    System.out.println(format(value));
                }
            }
            printNumbers(numbers);
            context.errors.forEach(error -> System.out.println("error: " + error));
        }
        module.stop(configuration);
    }

    /**
     * Creates the module by its class name, as the host loads a module.
     */
    public static Module load() throws ReflectiveOperationException {
        return (Module) Class.forName(MODULE_CLASS).getDeclaredConstructor().newInstance();
    }

    private static void set(Configuration configuration, String setting) throws IOException {
        final int equals = setting.indexOf('=');
        configuration.set(setting.substring(0, equals), parse(setting.substring(equals + 1)));
    }

    private static Object parse(String text) throws IOException {
        if (text.matches("-?\\d+")) {
            return Integer.valueOf(text);
        }
        if (text.startsWith("@")) {
            return Files.readAllBytes(Path.of(text.substring(1)));
        }
        if (text.startsWith("[")) {
            return parseArray(text, new int[]{0});
        }
        return text;
    }

    /**
     * Reads the array that starts at position[0] and moves position[0] past its end.
     */
    private static ObjectArray parseArray(String text, int[] position) throws IOException {
        final List<Object> values = new ArrayList<>();
        position[0]++;
        while (text.charAt(position[0]) != ']') {
            if (text.charAt(position[0]) == '[') {
                values.add(parseArray(text, position));
            } else {
                int end = position[0];
                while (",]".indexOf(text.charAt(end)) < 0) {
                    end++;
                }
                values.add(parse(text.substring(position[0], end)));
                position[0] = end;
            }
            if (text.charAt(position[0]) == ',') {
                position[0]++;
            }
        }
        position[0]++;
        ObjectType type = ObjectType.VALUE_ANY;
        if (values.stream().allMatch(ObjectArray.class::isInstance)) {
            type = ObjectType.OBJECT_ARRAY;
        } else if (values.stream().allMatch(Integer.class::isInstance)) {
            type = ObjectType.INTEGER;
        }
        final ObjectArray array = new ObjectArray(values.size(), type);
        values.forEach(array::add);
        return array;
    }

    private static void printNumbers(List<String> numbers) {
        if (!numbers.isEmpty()) {
            System.out.println(String.join(" ", numbers));
            numbers.clear();
        }
    }

    private static String format(Object value) {
        if (!(value instanceof ObjectArray)) {
            return String.valueOf(value);
        }
        final ObjectArray array = (ObjectArray) value;
        final StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (int i = 0; i < array.size(); i++) {
            joiner.add(format(array.get(i)));
        }
        return joiner.toString();
    }
}
