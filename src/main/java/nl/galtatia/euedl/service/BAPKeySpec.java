package nl.galtatia.euedl.service;

import org.jmrtd.AccessKeySpec;

/** A basic access protection (BAP) key of a driving licence; its key is the BAC-style key seed. */
public interface BAPKeySpec extends AccessKeySpec {
}
