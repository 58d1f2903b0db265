// Stand-in for the maker's utility module, which can't be had here: only the members that ImageUtils calls.
module ru.garmebex.utils {
    requires ru.garmebex.api;
    exports ru.garmebex.smc.utils;
}
