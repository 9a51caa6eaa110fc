/*
 * Immutable analytics event that pairs metadata (identifier, version, timestamp, name) with a
 * typed payload. Each field is set once in the constructor and read back through plain getters.
 */
package nl.galtatia.logging.data;

/**
 * An analytics event carrying a payload.
 * @param <T> The specific type of the {@link #payload} field.
 */
public class ReadIDAnalyticsEvent<T> {
    private final String identifier;
    private final String version;
    private final Long timestamp;
    private final String name;
    /**
     * Its type is fixed by T, so getPayload returns it without a cast.
     */
    private final T payload;

    /**
     * Stores each argument as given, with no null checks, so any getter may return null.
     */
    public ReadIDAnalyticsEvent(
            final String identifier,
            final String version,
            final Long timestamp,
            final String name,
            final T payload) {
        this.identifier = identifier;
        this.version = version;
        this.timestamp = timestamp;
        this.name = name;
        this.payload = payload;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public T getPayload() {
        return payload;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }
}
