package nl.galtatia.euedl.lds;

/** A data group of a driving licence's chip. */
public abstract class DataGroup extends DrivingLicenseFile {
}
