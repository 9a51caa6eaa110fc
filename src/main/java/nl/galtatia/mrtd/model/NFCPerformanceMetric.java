package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Represents a set of performance metrics for NFC communication within a specific phase of a session.
 * <p>
 * This class tracks low-level communication details such as the number of APDU events,
 * data throughput, duration, APDU sizes, and reader status.
 */
public class NFCPerformanceMetric implements Serializable {

    private static final long serialVersionUID = 1L;

    private int apduEventCount;
    private int bytesReceived;
    private int bytesSent;
    private int duration;
    private int maxCommandAPDUSize;
    private int maxResponseAPDUSize;
    private String readerStatus;

    /**
     * Default constructor.
     */
    protected NFCPerformanceMetric() {
    }

    /**
     * Factory method to create a new {@code NFCPerformanceMetric} instance.
     *
     * @param apduEventCount     the total number of APDU communication events
     * @param bytesReceived      the total number of bytes received from the card
     * @param bytesSent          the total number of bytes sent to the card
     * @param duration           the duration of the communication phase
     * @param maxCommandAPDUSize the maximum size of a command APDU encountered
     * @param maxResponseAPDUSize the maximum size of a response APDU encountered
     * @param readerStatus       the status of the NFC reader
     * @return a new {@code NFCPerformanceMetric} instance
     */
    public static NFCPerformanceMetric of(
            int apduEventCount,
            int bytesReceived,
            int bytesSent,
            int duration,
            int maxCommandAPDUSize,
            int maxResponseAPDUSize,
            String readerStatus
    ) {
        return new NFCPerformanceMetric(
                apduEventCount,
                bytesReceived,
                bytesSent,
                duration,
                maxCommandAPDUSize,
                maxResponseAPDUSize,
                readerStatus
        );
    }

    /**
     * Gets the total number of APDU events.
     *
     * @return the APDU event count
     */
    public int getApduEventCount() {
        return apduEventCount;
    }

    /**
     * Gets the total number of bytes received from the card.
     *
     * @return the number of bytes received
     */
    public int getBytesReceived() {
        return bytesReceived;
    }

    /**
     * Gets the total number of bytes sent to the card.
     *
     * @return the number of bytes sent
     */
    public int getBytesSent() {
        return bytesSent;
    }

    /**
     * Gets the duration of the communication phase.
     *
     * @return the duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Gets the maximum size of a command APDU encountered during this phase.
     *
     * @return the maximum command APDU size in bytes
     */
    public int getMaxCommandAPDUSize() {
        return maxCommandAPDUSize;
    }

    /**
     * Gets the maximum size of a response APDU encountered during this phase.
     *
     * @return the maximum response APDU size in bytes
     */
    public int getMaxResponseAPDUSize() {
        return maxResponseAPDUSize;
    }

    /**
     * Gets the status of the NFC reader during this phase.
     *
     * @return the reader status as a string
     */
    public String getReaderStatus() {
        return readerStatus;
    }

    /**
     * Private constructor to initialize all performance metric fields.
     *
     * @param apduEventCount      the number of APDU events
     * @param bytesReceived       the number of bytes received
     * @param bytesSent           the number of bytes sent
     * @param duration            the duration of the communication phase
     * @param maxCommandAPDUSize  the maximum command APDU size
     * @param maxResponseAPDUSize the maximum response APDU size
     * @param readerStatus        the status of the NFC reader
     */
    private NFCPerformanceMetric(
            int apduEventCount,
            int bytesReceived,
            int bytesSent,
            int duration,
            int maxCommandAPDUSize,
            int maxResponseAPDUSize,
            String readerStatus
    ) {
        this.apduEventCount = apduEventCount;
        this.bytesReceived = bytesReceived;
        this.bytesSent = bytesSent;
        this.duration = duration;
        this.maxCommandAPDUSize = maxCommandAPDUSize;
        this.maxResponseAPDUSize = maxResponseAPDUSize;
        this.readerStatus = readerStatus;
    }
}
