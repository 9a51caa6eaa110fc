/*
 * Holds a session ID and its Metadata. Equality and hashing use both fields. The public
 * constructors and of() set only the metadata, so objects built here start with a null session ID
 * until metadata alone is changed through setMetadata.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Objects;

import nl.galtatia.mrtd.model.api.Metadata;

/**
 * API session data with its metadata.
 */
public class API implements Serializable {

    private static final long serialVersionUID = 599216L;

    private String sessionId;
    private Metadata metadata;

    public API() {
    }

    /**
     * Same result as calling new API(metadata).
     */
    public static API of(Metadata metadata) {
        return new API(metadata);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals a plain API, even with
        // the same field values.
        if (o == null || getClass() != o.getClass()) return false;
        API api = (API) o;
        return
                Objects.equals(this.sessionId, api.sessionId) &&
                        Objects.equals(this.metadata, api.metadata);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, so a null session ID or metadata hashes without error,
        // matching the null-tolerant Objects.equals checks above.
        return Objects.hash(
                this.sessionId,
                this.metadata
        );
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        return "API{" +
                "sessionId='" + sessionId + '\'' +
                ", metadata=" + metadata +
                '}';
    }

    public API(Metadata metadata) {
        this.metadata = metadata;
    }
}
