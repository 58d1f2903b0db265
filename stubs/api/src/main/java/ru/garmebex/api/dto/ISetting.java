// Stand-in for the host program's API, which can't be had here: only the members that ImageUtils calls.
package ru.garmebex.api.dto;

public interface ISetting {

    Object getValue();
}
