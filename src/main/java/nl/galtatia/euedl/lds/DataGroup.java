package nl.galtatia.euedl.lds;

/**
 * A data group of a driving licence chip, as opposed to the index files EF.COM and EF.SOD.
 */
public abstract class DataGroup extends DrivingLicenseFile {
}
