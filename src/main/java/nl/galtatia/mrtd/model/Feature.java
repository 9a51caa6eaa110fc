/*
 * Holds one checked feature's outcome: whether it is required, an optional rectangle and a pass,
 * fail or degraded result. The package-private copy rebuilds the rectangle through Rect.copy but
 * reuses the enum constant, since enum values are shared singletons. equals and hashCode use the
 * same three fields, so a copy compares equal to its source as long as Rect.copy yields an equal
 * rectangle. Every field can be changed later through its setter.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class Feature implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean required;
    private Rect coordinates;
    private Result result;

    public Feature(boolean required, Rect coordinates, Result result) {
        super();
        this.required = required;
        this.coordinates = coordinates;
        this.result = result;
    }

    /**
     * A null rectangle stays null in the copy; otherwise the new Feature holds whatever Rect.copy
     * returns rather than this instance's rectangle.
     */
    Feature copy() {
        return new Feature(required, coordinates == null ? null : coordinates.copy(), result);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Feature other = (Feature) obj;
        if (required != other.required) {
            return false;
        }
        // Null-tolerant rectangle check: two null rectangles match, and a null never matches a
        // non-null one.
        if (coordinates == null ? other.coordinates != null : !coordinates.equals(other.coordinates)) {
            return false;
        }
        // Result is an enum, so identity comparison is enough and also handles null on either
        // side.
        return result == other.result;
    }

    public Rect getCoordinates() {
        return coordinates;
    }

    public Result getResult() {
        return result;
    }

    @Override
    public int hashCode() {
        // The seed is 1 for required and 0 otherwise; with required true and both other fields
        // null the steps give 1, then 31*1+0=31, then 31*31+0=961.
        int result = required ? 1 : 0;
        int coordinatesHash = coordinates != null ? coordinates.hashCode() : 0;
        result = 31 * result + coordinatesHash;
        result = 31 * result + (this.result != null ? this.result.hashCode() : 0);
        return result;
    }

    public boolean isRequired() {
        return required;
    }

    public void setCoordinates(Rect coordinates) {
        this.coordinates = coordinates;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Feature[");
        builder.append("required=");
        builder.append(required);
        builder.append(", coordinates=");
        builder.append(coordinates);
        builder.append(", result=");
        builder.append(result);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Outcome of checking a single feature; a Feature may also hold null here.
     */
    public enum Result {
        PASSED,
        FAILED,
        DEGRADED
    }
}
