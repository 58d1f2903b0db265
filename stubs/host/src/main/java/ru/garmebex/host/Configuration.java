// Stand-in for the host program, which can't be had here: it loads a module and drives its executions.
package ru.garmebex.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.api.dto.ISetting;
import ru.garmebex.api.tools.ConfigurationTool;

/**
 * The settings that the host gives the module.
 */
public class Configuration implements ConfigurationTool {

    private final Map<String, Object> settings = new HashMap<>();

    public Configuration set(String name, Object value) {
        settings.put(name, value);
        return this;
    }

    @Override
    public Optional<ISetting> getSetting(String name) {
        return Optional.ofNullable(settings.get(name)).map(Value::new);
    }
}
