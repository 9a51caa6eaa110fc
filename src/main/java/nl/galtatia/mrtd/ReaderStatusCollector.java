/*
 * Gathers statistics over a series of APDU exchanges: how many there were, total and largest
 * command and response sizes, and run-length counts of consecutive status words. The reader status
 * set on the collector is combined with these into an ExtendedReaderStatus. The clock starts when
 * the collector is constructed, so the reported duration covers construction up to each build
 * call. The usual order is addEvent for each exchange, then setReaderStatus, then build.
 */
package nl.galtatia.mrtd;

import java.util.ArrayList;
import java.util.List;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.WrappedAPDUEvent;

class ReaderStatusCollector {

	/**
	 * Stays null until setReaderStatus is called, and build passes it on as it is.
	 */
	private ReaderStatus readerStatus;
	private final long startTimeMillis;
	private long commandBytes;
	private long responseBytes;
	private int apduCount;
	private int maxCommandLength;
	private int maxResponseLength;
	/**
	 * Holds runs, not totals. For example, 9000, 9000, 6982, 9000 gives [9000 x 2, 6982 x 1, 9000
	 * x 1], so one status word can appear in more than one entry.
	 */
	private final List<StatusWordCounter> statusWordCounts;

	public ReaderStatusCollector() {
		this.startTimeMillis = System.currentTimeMillis();
		this.commandBytes = 0;
		this.responseBytes = 0;
		this.apduCount = 0;
		this.maxCommandLength = 0;
		this.maxResponseLength = 0;
		this.statusWordCounts = new ArrayList<>();
	}
	
	public ReaderStatusCollector addEvent(APDUEvent event) {
		// Null events and WrappedAPDUEvent instances change no counter.
		if (event == null || event instanceof WrappedAPDUEvent) {
			return this;
		}
		++apduCount;

        final int commandAPDULength = event.getCommandAPDU().getBytes().length;
		commandBytes += commandAPDULength;
		
		if (commandAPDULength > maxCommandLength) {
			maxCommandLength = commandAPDULength;
		}
		final ResponseAPDU responseAPDU = event.getResponseAPDU();
		final int responseAPDULength = responseAPDU.getBytes().length;
		responseBytes += responseAPDULength;
		if (responseAPDULength > maxResponseLength) {
			maxResponseLength = responseAPDULength;
		}
		// Only the low 16 bits are kept, so 0x9000 is stored as a negative short. toString masks
		// it back to an unsigned value.
		final short statusWord = (short) responseAPDU.getSW();
		if (statusWordCounts.isEmpty()) {
			statusWordCounts.add(new StatusWordCounter(statusWord));
		} else {
			final StatusWordCounter lastCountedStatusWord = statusWordCounts.get(statusWordCounts.size() - 1);
			// Only the last entry is compared, so a repeat after a different word starts a new
			// run.
			if (lastCountedStatusWord.getStatusWord() == statusWord) {
				lastCountedStatusWord.increment();
			} else {
				statusWordCounts.add(new StatusWordCounter(statusWord));
			}
		}
		return this;
	}

	public ReaderStatusCollector setReaderStatus(ReaderStatus rs) {
		this.readerStatus = rs;
		return this;
	}
	
    public ExtendedReaderStatus build() {
        long totalDur = System.currentTimeMillis() - startTimeMillis;
    	return new ExtendedReaderStatus(totalDur, commandBytes, responseBytes, apduCount,
    			maxCommandLength, maxResponseLength, statusWordCounts, readerStatus);
    }
	
	private static class StatusWordCounter implements ExtendedReaderStatus.StatusWordCountEntry {
    	
    	private final short statusWord;
    	private int count;
    	
    	/**
    	 * Starts at 1 because the counter is created for the occurrence just seen.
    	 */
    	public StatusWordCounter(short statusWord) {
    		this(statusWord, 1);
    	}
    	
    	public StatusWordCounter(short statusWord, int count) {
    		this.statusWord = statusWord;
    		this.count = count;
    	}
    	
    	@Override
    	public int getCount() {
            return count;
        }

    	public void increment() {
    		++count;
    	}

    	@Override
    	public short getStatusWord() {
            return statusWord;
        }

    	/**
    	 * Equality and the hash both include the mutable count, so they change whenever increment
    	 * is called.
    	 */
    	@Override
    	public boolean equals(Object obj) {
    		if (this == obj) {
    			return true;
    		}
    		if (obj == null) {
    			return false;
    		}
    		if (getClass() != obj.getClass()) {
    			return false;
    		}
    		StatusWordCounter other = (StatusWordCounter) obj;
    		if (count != other.count) {
    			return false;
    		}
    		if (statusWord != other.statusWord) {
    			return false;
    		}
    		return true;
    	}

    	@Override
    	public int hashCode() {
    		final int prime = 31;
    		int result = 1;
    		result = prime * result + count;
    		result = prime * result + statusWord;
    		return result;
    	}
    	
    	@Override
    	public String toString() {
    		// Prints the status word as unsigned uppercase hex with its count, for example "9000 x
    		// 3".
    		return Integer.toHexString(statusWord & 0xFFFF).toUpperCase() + " x " + count;
    	}
    	
    }

}
