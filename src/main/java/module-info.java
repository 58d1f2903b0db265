/**
 * Image module needing the platform API, AWT imaging, shared utilities and commons-lang.
 */
module ru.garmebex.modules.internalImageUtils {
    requires ru.garmebex.api;
    requires java.desktop;
    requires ru.garmebex.utils;
    requires org.apache.commons.lang3;
}
