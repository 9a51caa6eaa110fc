package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

/**
 * An abstract data class that contains a timestamp.
 *
 * @param <T> the type whose class is kept in {@link #typeParameterClassField}
 */
@Data
public abstract class Timestamped<T> implements Serializable {
    private static final long serialVersionUID = 773049L;

    /**
     * Timestamp of the event.
     */
    private Long timestamp;

    /**
     * No getter is generated, and as a transient field it is skipped during serialization, so it
     * is null after deserialization.
     */
    @Getter(AccessLevel.NONE)
    private transient final Class<? extends T> typeParameterClassField;

    /**
     * Subclasses must pass the class here, since erasure leaves T unknown at runtime.
     */
    protected Timestamped(Class<? extends T> typeParameterClassField) {
        this.typeParameterClassField = typeParameterClassField;
    }

}
