package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * A class for storing information on the quality criteria of an image.
 */
public class QualityCriteria implements Serializable {

    private static final long serialVersionUID = 1L;
    private QualityCriterion noFinger;
    private QualityCriterion noGlare;
    private QualityCriterion sharpImage;

    /**
     * Constructs the QualityCriteria object.
     *
     * @param noGlare    the no glare criterion
     * @param sharpImage the sharp image criterion
     * @param noFinger   the no finger criterion
     */
    public QualityCriteria(QualityCriterion noGlare, QualityCriterion sharpImage, QualityCriterion noFinger) {
        // The constructor takes the criteria in the order glare, sharpness, finger. This differs
        // from the order the fields are declared in.
        this.noGlare = noGlare;
        this.sharpImage = sharpImage;
        this.noFinger = noFinger;
    }

    /**
     * This is a shallow copy, so the QualityCriterion instances are shared. A change through a
     * setter on one criterion shows up in both objects.
     */
    QualityCriteria copy() {
        return new QualityCriteria(
                this.getNoGlare(),
                this.getSharpImage(),
                this.getNoFinger()
        );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QualityCriteria that = (QualityCriteria) o;

        // Two null criteria count as equal, but a null and a non-null one do not.
        if (noGlare != null ? !noGlare.equals(that.noGlare) : that.noGlare != null) return false;
        if (sharpImage != null ? !sharpImage.equals(that.sharpImage) : that.sharpImage != null) return false;
        return noFinger != null ? noFinger.equals(that.noFinger) : that.noFinger == null;
    }

    /**
     * Gets the no finger criterion.
     *
     * @return the no finger criterion.
     * @see #setNoFinger(QualityCriterion)  to set the no finger criterion
     */
    public QualityCriterion getNoFinger() {
        return noFinger;
    }

    /**
     * Gets the no glare criterion.
     *
     * @return the no glare criterion.
     * @see #setNoGlare(QualityCriterion) for setting the no glare criterion
     */
    public QualityCriterion getNoGlare() {
        return noGlare;
    }

    /**
     * Gets the sharp image criterion.
     *
     * @return the sharp image criterion.
     * @see #setSharpImage(QualityCriterion) for setting the sharp image criterion
     */
    public QualityCriterion getSharpImage() {
        return sharpImage;
    }

    @Override
    public int hashCode() {
        // The hash combines the criteria in the same order as equals, so equal objects hash alike.
        int result = noGlare != null ? noGlare.hashCode() : 0;
        result = 31 * result + (sharpImage != null ? sharpImage.hashCode() : 0);
        result = 31 * result + (noFinger != null ? noFinger.hashCode() : 0);
        return result;
    }

    /**
     * Sets the no finger criterion.
     *
     * @param noFinger the no finger criterion.
     * @see #getNoFinger()  to get the no finger criterion
     */
    public void setNoFinger(QualityCriterion noFinger) {
        this.noFinger = noFinger;
    }

    /**
     * Sets the no glare criterion.
     *
     * @param noGlare the no glare criterion.
     * @see #getNoGlare()  to get the no glare criterion
     */
    public void setNoGlare(QualityCriterion noGlare) {
        this.noGlare = noGlare;
    }

    /**
     * Sets the sharp image criterion.
     *
     * @param sharpImage the sharp image criterion.
     * @see #getSharpImage()  to get the sharp image criterion
     */
    public void setSharpImage(QualityCriterion sharpImage) {
        this.sharpImage = sharpImage;
    }

    @Override
    public String toString() {
        return "QualityCriteria[" +
                "noGlare=" + noGlare +
                ", sharpImage=" + sharpImage +
                ", noFinger=" + noFinger +
                ']';
    }

}
