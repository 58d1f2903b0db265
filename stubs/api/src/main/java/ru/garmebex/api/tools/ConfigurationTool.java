// Stand-in for the host program's API, which can't be had here: only the members that ImageUtils calls.
package ru.garmebex.api.tools;

import java.util.Optional;

import ru.garmebex.api.dto.ISetting;

/**
 * The module's settings, as the host holds them.
 */
public interface ConfigurationTool {

    Optional<ISetting> getSetting(String name);
}
