package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Value for contributing to a set of consolidated data. A contributed value
 * only replaces the current one when its confidence is higher.
 * 
 * @param <T> the type of the value.
 */
public class ConsolidatedValue<T extends Serializable>
implements Serializable
{

    private static final long serialVersionUID = 1L;

    float confidence;

    T value;

    Source source;

    public ConsolidatedValue()
    {
        // Confidence 0 means any positive contribution replaces this empty value.
        this.confidence = 0.0f;
        this.value = null;
        this.source = null;
    }

    /**
     * Consolidate data based on the confidence of this value.
     * 
     * @return true if the consolidation takes place
     */
    public final boolean consolidate(T value, float confidence, Source source)
    {
        // Strict comparison: equal confidence never replaces, and a negative or zero confidence
        // never fills an empty value.
        if (confidence > this.confidence) {
            this.value = value;
            this.source = source;
            this.confidence = confidence;
            return true;
        }

        return false;
    }

    /**
     * Consolidate data based on the confidence of this value.
     * 
     * @return true if the consolidation takes place
     */
    public final boolean consolidate(ConsolidatedValue<T> value)
    {
        // A null contribution is a no-op and reports false.
        if (null != value) {
            return consolidate(value.getValue(), value.getConfidence(), value.getSource());
        } else {
            return false;
        }
    }

    /**
     * The contained value itself is not copied.
     * 
     * @return An object with copied values.
     */
    ConsolidatedValue<T> copy()
    {
        // Value and source are shared with the copy; only the holder is new.
        return new ConsolidatedValue<>(value, confidence, source);
    }

    public final float getConfidence()
    {
        return confidence;
    }

    public final Source getSource()
    {
        return source;
    }

    public final T getValue()
    {
        return value;
    }

    public ConsolidatedValue(T value, float confidence, Source source)
    {
        this.value = value;
        this.confidence = confidence;
        this.source = source;
    }

    public enum SourceType
    {

        /**
         * Visual information was used, resulting in a automatic, but non 
         * chip based result.
         */
        VISUAL_AUTOMATIC,

        /**
         * Visual information was used, aided by human input.
         */
        VISUAL_MANUAL,

        /**
         * Chip based information was used.
         */
        CHIP

    }

    /**
     * Identifies where a value came from; immutable once built.
     */
    public static class Source
    implements Serializable
    {

        private static final long serialVersionUID = 1L;

        protected final SourceType type;

        protected final String name;

        public Source(SourceType type, String name)
        {
            this.type = type;
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public SourceType getType()
        {
            return type;
        }

    }

}
