/*
 * Holds the statistics of one reader session: timing, the bytes moved each way, APDU counts and
 * sizes, how often each status word came back, and a ReaderStatus. All values are set once in the
 * constructor and only read back through getters. equals and hashCode use the same eight fields,
 * so instances that compare equal also hash equally and can be used as map or set keys.
 */
package nl.galtatia.mrtd;

import java.util.Collections;
import java.util.List;

public class ExtendedReaderStatus {
    private final long duration;
    private final long bytesSent;
    private final long bytesReceived;

    private final int apduEventCount;
    private final int maxCommandApduSize;
    private final int maxResponseApduSize;

    private final List<StatusWordCountEntry> statusWordCounts;
    private final ReaderStatus readerStatus;

    public ExtendedReaderStatus(long duration,
                                long bytesSent, long bytesReceived,
                                int apduEventCount,
                                int maxCommandApduSize, int maxResponseApduSize,
                                List<? extends StatusWordCountEntry> statusWordCounts,
                                ReaderStatus readerStatus) {
        this.duration = duration;

        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;

        this.apduEventCount = apduEventCount;
        this.maxCommandApduSize = maxCommandApduSize;
        this.maxResponseApduSize = maxResponseApduSize;

        // A null list stays null. Otherwise the field holds a read-only view that wraps the
        // caller's list rather than a copy. Callers of getStatusWordCounts therefore cannot add or
        // remove entries, but later changes to the original list still show through.
        this.statusWordCounts = statusWordCounts == null ? null :
                Collections.<StatusWordCountEntry> unmodifiableList(statusWordCounts);
        this.readerStatus = readerStatus;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // ExtendedReaderStatus even when every field matches.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExtendedReaderStatus other = (ExtendedReaderStatus) obj;
        if (apduEventCount != other.apduEventCount) {
            return false;
        }
        if (bytesReceived != other.bytesReceived) {
            return false;
        }
        if (bytesSent != other.bytesSent) {
            return false;
        }
        if (duration != other.duration) {
            return false;
        }
        if (maxCommandApduSize != other.maxCommandApduSize) {
            return false;
        }
        if (maxResponseApduSize != other.maxResponseApduSize) {
            return false;
        }
        // readerStatus is compared by identity, not with equals(), so two distinct but
        // equal-valued ReaderStatus objects make the results unequal.
        if (readerStatus != other.readerStatus) {
            return false;
        }
        // A null list equals only another null list. Otherwise List.equals compares entries in
        // order, which relies on each entry's own equals.
        if (statusWordCounts == null) {
            if (other.statusWordCounts != null) {
                return false;
            }
        } else if (!statusWordCounts.equals(other.statusWordCounts)) {
            return false;
        }
        return true;
    }

    public int getAPDUEventCount() {
        return apduEventCount;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getDuration() {
        return duration;
    }

    public int getMaxCommandAPDUSize() {
        return maxCommandApduSize;
    }

    public int getMaxResponseAPDUSize() {
        return maxResponseApduSize;
    }

    public ReaderStatus getReaderStatus() {
        return readerStatus;
    }

    /**
     * Returns a list of returned status words and number of occurrences.
     * @return a list of returned status words and number of occurrences.
     */
    public List<StatusWordCountEntry> getStatusWordCounts() {
        return statusWordCounts;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + apduEventCount;
        // Each long is folded into an int by XORing its high and low 32-bit halves. For example
        // 0x100000002 becomes 1 ^ 2 = 3, so the high bits still affect the hash.
        result = prime * result + (int) (bytesReceived ^ (bytesReceived >>> 32));
        result = prime * result + (int) (bytesSent ^ (bytesSent >>> 32));
        result = prime * result + (int) (duration ^ (duration >>> 32));
        result = prime * result + maxCommandApduSize;
        result = prime * result + maxResponseApduSize;
        result = prime * result
                + (readerStatus == null ? 0 : readerStatus.hashCode());
        result = prime * result
                + (statusWordCounts == null ? 0 : statusWordCounts.hashCode());
        return result;
    }

    /**
     * Pairs a 16-bit status word with the number of times it occurred.
     */
    public interface StatusWordCountEntry {
        int getCount();
        short getStatusWord();
    }
}
