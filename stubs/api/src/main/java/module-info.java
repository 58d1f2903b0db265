// Stand-in for the host program's API, which can't be had here: only the members that ImageUtils calls.
module ru.garmebex.api {
    exports ru.garmebex.api.dto;
    exports ru.garmebex.api.enumeration;
    exports ru.garmebex.api.exceptions;
    exports ru.garmebex.api.module;
    exports ru.garmebex.api.tools;
    exports ru.garmebex.api.tools.execution;
}
