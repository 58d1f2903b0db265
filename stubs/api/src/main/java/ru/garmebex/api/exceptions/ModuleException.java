// Stand-in for the host program's API, which can't be had here: only the members that ImageUtils calls.
package ru.garmebex.api.exceptions;

public class ModuleException extends RuntimeException {

    public ModuleException(String message) {
        super(message);
    }

    public ModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
