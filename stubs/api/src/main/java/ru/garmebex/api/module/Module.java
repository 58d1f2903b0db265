// Stand-in for the host program's API, which can't be had here: only the members that ImageUtils calls.
package ru.garmebex.api.module;

import ru.garmebex.api.exceptions.ModuleException;
import ru.garmebex.api.tools.ConfigurationTool;
import ru.garmebex.api.tools.execution.ExecutionContextTool;

/**
 * A module that the host loads: started with its settings, then called once for each execution.
 */
public interface Module {

    void start(ConfigurationTool configurationTool) throws ModuleException;

    void update(ConfigurationTool configurationTool) throws ModuleException;

    void process(ConfigurationTool configurationTool, ExecutionContextTool executionContextTool) throws ModuleException;

    void stop(ConfigurationTool configurationTool) throws ModuleException;
}
