package nl.galtatia.mrtd;

/**
 * Tracks the status of the reader.
 */
@SuppressWarnings("unused")
public enum ReaderStatus {

    /**
     * Reading is pending, but has not started yet.
     */
    INIT(false),

    /**
     * Reading from the eMRTD is in progress. It can be stopped by a cancel.
     */
    READING(false),

    /**
     * Some failure happened, but the reader may continue.
     */
    FAILED_CAN_CONTINUE(false),

    /**
     * The reader cannot continue.
     */
    FAILED_FATAL(true),

    /**
     * A stop of reading has been requested.
     */
    STOP_REQUESTED(true);

    /**
     * Reason codes attached to a status through withReason.
     */
    public enum ReasonCode {
        UNKNOWN, FINE, TAG_LOST, ACCESS_DENIED, COULD_NOT_SELECT_AID, COULD_NOT_READ_SOD
    }

    private boolean shouldStopReading;
    private ReasonCode reason;

    /**
     * Only FAILED_FATAL and STOP_REQUESTED stop the operation loop in MRTDReader.read.
     */
    ReaderStatus(boolean shouldStopReading) {
        this.shouldStopReading = shouldStopReading;
        this.reason = ReasonCode.UNKNOWN;
    }


    /**
     *
     * @param readerStatus the status
     * @return the state to use after the cancel call has been completed.
     */
    public static ReaderStatus nextStateAfterCancel(ReaderStatus readerStatus) {
        // A read that is INIT, or already stopped or failed fatally, keeps its status. Any other
        // status becomes STOP_REQUESTED.
        switch (readerStatus) {
            case INIT:
            case FAILED_FATAL:
            case STOP_REQUESTED:
                break;
            default:
                readerStatus = STOP_REQUESTED.withReason(ReasonCode.UNKNOWN);
                break;
        }
        return readerStatus;
    }


    /**
     *
     * @param readerStatus the status
     * @return the next state after a non-fatal exception
     */
    public static ReaderStatus nextStateAfterNonFatalException(ReaderStatus readerStatus) {
        // INIT and READING become FAILED_CAN_CONTINUE. Statuses that already record a failure or a
        // stop are kept, so a fatal failure is never weakened by a non-fatal one.
        switch (readerStatus) {
            case INIT:
                readerStatus = FAILED_CAN_CONTINUE.withReason(ReasonCode.UNKNOWN);
                break;
            case READING:
                readerStatus = FAILED_CAN_CONTINUE.withReason(ReasonCode.UNKNOWN);
                break;
            case FAILED_FATAL:
            case STOP_REQUESTED:
            case FAILED_CAN_CONTINUE:
                break;
            default:
                readerStatus = FAILED_CAN_CONTINUE.withReason(ReasonCode.UNKNOWN);
                break;
        }
        return readerStatus;
    }

    public ReasonCode getReason() {
        return reason;
    }

    public boolean shouldStopReading() {
        return shouldStopReading;
    }

    protected ReaderStatus withReason(ReasonCode reason) {
        // The reason is stored on the enum constant itself and returned with that same constant,
        // so every holder of this status sees the last reason set.
        this.reason = reason;
        return this;
    }
}
