package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * A single quality criterion on a digital image: whether it is required and its result.
 */
public class QualityCriterion implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean required;
    private Result result;

    /**
     * This constructor creates a QualityCriterion object
     *
     * @param required flag indicating whether the criterion is required
     * @param result   the result of the quality criterion measurement
     */
    public QualityCriterion(boolean required, Result result) {
        this.required = required;
        this.result = result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QualityCriterion that = (QualityCriterion) o;

        if (required != that.required) return false;
        // Comparing the enum by identity is enough, and two nulls count as equal.
        return result == that.result;
    }

    /**
     * Gets the result of the quality criterion measurement
     *
     * @return the result of the quality criterion measurement
     * @see #setResult(Result) to set the result
     */
    public Result getResult() {
        return result;
    }

    @Override
    public int hashCode() {
        // A required criterion starts the hash at 1, otherwise 0. For example, required with a
        // null result gives 31*1+0 = 31.
        int result1 = (required ? 1 : 0);
        result1 = 31 * result1 + (result != null ? result.hashCode() : 0);
        return result1;
    }

    /**
     * Gets the flag indicating whether the criterion is required
     *
     * @return the flag indicating whether the criterion is required
     * @see #setRequired(boolean) to set this flag
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Sets the flag indicating whether the criterion is required
     *
     * @param required the flag indicating whether the criterion is required
     * @see #isRequired() to get this flag
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Sets the result of the quality criterion measurement
     *
     * @param result the result of the quality criterion measurement
     * @see #getResult() to get the result
     */
    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "QualityCriterion[" +
                "required=" + required +
                ", result=" + result +
                ']';
    }

    /**
     * An enum for the possible quality criterion results.
     */
    public enum Result {
        PASSED,
        FAILED,
        DEGRADED,
        DISABLED
    }

}
