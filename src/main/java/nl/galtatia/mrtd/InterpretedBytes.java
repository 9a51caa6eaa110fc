package nl.galtatia.mrtd;

/**
 * A data class containing interpreted data and the raw bytes.
 *
 * @param <R> The type of the object representing the interpreted data.
 */
public class InterpretedBytes<R> {

    private final byte[] rawBytes;
    private final R interpretedObject;

    /**
     * A holder of interpreted objects along with their original byte encoding.
     *
     * @param rawBytes The original, raw bytes.
     * @param interpretedObject The object produced from interpreting {@code rawBytes}.
     */
    InterpretedBytes(byte[] rawBytes, R interpretedObject) {
        // The array is stored as given and getRawBytes returns that same array, so changes by
        // either side show through.
        this.rawBytes = rawBytes;
        this.interpretedObject = interpretedObject;
    }

    /**
     * Returns the interpreted object.
     *
     * @return The interpreted object.
     */
    public R getInterpretedObject() {
        return interpretedObject;
    }

    /**
     * Returns the raw bytes.
     *
     * @return The raw bytes.
     */
    public byte[] getRawBytes() {
        return rawBytes;
    }
}
