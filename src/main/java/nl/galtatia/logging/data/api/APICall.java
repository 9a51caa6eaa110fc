/*
 * Holds the duration and timeout flag of one API call; the constructor is private, so instances
 * come only from the static of factory, and no getters are exposed.
 */
package nl.galtatia.logging.data.api;

import java.io.Serializable;

public class APICall implements Serializable {

    private static final long serialVersionUID = 532214L;
    private Long duration;
    private Boolean timeout;

    private APICall(
            Long duration,
            Boolean timeout) {
        this.duration = duration;
        this.timeout = timeout;
    }

    public static APICall of(Long duration, Boolean timeout) {
        return new APICall(duration, timeout);
    }
}
