package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Performance figures of the NFC communication in one reader phase, as logged: APDU count, bytes
 * each way, duration, the largest command and response APDUs, and the reader status.
 */
@AllArgsConstructor(staticName = "of")
@EqualsAndHashCode
@ToString
public class NFCPerformanceMetric implements Serializable {
    /**
     * Fixed so that compatible field changes don't break reading serialized metrics.
     */
    private static final long serialVersionUID = 284517L;

    /**
     * Lombok's generated of(...) takes the fields in this declaration order. Reordering them
     * changes its parameter order.
     */
    private int apduEventCount;
    private int bytesReceived;
    private int bytesSent;
    private int duration;
    private int maxCommandAPDUSize;
    private int maxResponseAPDUSize;
    private String readerStatus;
}
