/*
 * Models the common file that records a version, the tags of the data groups present and optional
 * security object indicators, and converts it between Java objects and its TLV encoding. One
 * constructor builds it from values, and the other parses an outer 0x60 object holding a two-byte
 * version (0x5F01), a tag list of one byte per tag (0x5C) and an optional DER set of indicators
 * (0x86). writeContent emits the same layout in the same order, so a parsed object can be written
 * back. The tag list and indicator array are the state that getDGNumbers, toString and
 * writeContent all read.
 */
package nl.galtatia.euedl.lds;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;

public class COMFile extends DrivingLicenseFile {
    private static final Logger logger = Logger.getLogger("nl.galtatia.euedl.lds");
    private int majorVersion;
    private int minorVersion;
    /**
     * Tags in insertion order; the constructors may bring in duplicates, and only insertTag
     * refuses them.
     */
    private List<Integer> tagList;
    /**
     * Never null after either constructor, which substitute an empty array, and writeContent
     * relies on that to leave out the 0x86 object.
     */
    private SecurityObjectIndicator[] soiArray;

    public COMFile(int majorVersion, int minorVersion, List<Integer> tagList) {
        this(majorVersion, minorVersion, tagList, null);
    }

    /**
     * Requires a non-null tag list and major version 1, while any minor version is accepted; the
     * list and array are copied so later changes by the caller do not reach this object.
     */
    public COMFile(int majorVersion, int minorVersion, List<Integer> tagList, SecurityObjectIndicator[] soiArray) {
        if (tagList == null) {
            throw new IllegalArgumentException("Tag list is null");
        }

        if (majorVersion != 1) {
            throw new IllegalArgumentException("Wrong major version: " + majorVersion);
        }

        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.tagList = new ArrayList<>();
        this.tagList.addAll(tagList);
        if (soiArray == null) {
            this.soiArray = new SecurityObjectIndicator[0];
        } else {
            int i = soiArray.length;
            this.soiArray = new SecurityObjectIndicator[i];
            System.arraycopy(soiArray, 0, this.soiArray, 0, i);
        }
    }

    public COMFile(InputStream inputStream) throws IOException {
        TLVInputStream t;
        // An existing TLVInputStream is reused so its read position stays shared with the caller
        // instead of being wrapped a second time.
        if (inputStream instanceof TLVInputStream) {
            t = (TLVInputStream)inputStream;
        } else {
            t = new TLVInputStream(inputStream);
        }

        int tag = t.readTag();
        if (tag != 96) {
            throw new IllegalArgumentException("Wrong tag, expected " + Integer.toHexString(96) + ", found " + Integer.toHexString(tag));
        } else {
            // The outer length is read only to advance the stream; the nested objects are then
            // read one by one.
            t.readLength();
            tag = t.readTag();
            if (tag != 24321) {
                throw new IllegalArgumentException("Wrong LDS version tag, expected " + Integer.toHexString(24321) + ", found " + Integer.toHexString(tag));
            } else {
                t.readLength();
                byte[] value = t.readValue();
                if (value.length != 2) {
                    throw new IllegalArgumentException("Wrong length of LDS version object, expected 2, found " + value.length);
                } else {
                    // Example: value bytes 01 00 give major 1 and minor 0, which getVersion shows
                    // as 1.0.
                    this.majorVersion = value[0];
                    this.minorVersion = value[1];
                    tag = t.readTag();
                    if (tag != 92) {
                        throw new IllegalArgumentException("Wrong tag list tag, expected " + Integer.toHexString(92) + ", found " + Integer.toHexString(tag));
                    } else {
                        t.readLength();
                        value = t.readValue();
                        this.tagList = new ArrayList();
                        int i = value.length;

                        for(int j = 0; j < i; ++j) {
                            // Masking keeps each tag in 0..255, so a byte 0x87 becomes 135 rather
                            // than the sign-extended -121.
                            int element = value[j] & 255;
                            this.tagList.add(element);
                        }

                        // The indicator set is optional: when the stream ends after the tag list,
                        // the EOFException lands here and the array is left empty.
                        try {
                            tag = t.readTag();
                            if (tag != 134) {
                                throw new IllegalArgumentException("Wrong security object indicator tag, expected " + Integer.toHexString(134) + ", found " + Integer.toHexString(tag));
                            } else {
                                t.readLength();
                                value = t.readValue();
                                ASN1InputStream soiSet = new ASN1InputStream(value);

                                try {
                                    // The value must decode to an ASN.1 SET whose members are
                                    // SEQUENCEs, otherwise the casts throw ClassCastException.
                                    ASN1Set set = (ASN1Set)soiSet.readObject();
                                    soiSet.close();
                                    this.soiArray = new SecurityObjectIndicator[set.size()];

                                    for(int index = 0; index < set.size(); ++index) {
                                        ASN1Sequence seq = (ASN1Sequence)set.getObjectAt(index);
                                        // Each sequence is parsed generically first to learn its
                                        // data group number; for group 13 it is parsed again as
                                        // the DG13 subtype and that object is stored instead.
                                        SecurityObjectIndicator soi = new SecurityObjectIndicator(seq);
                                        if (soi.getDGNumber() == 13) {
                                            this.soiArray[index] = new SecurityObjectIndicatorDG13(seq);
                                        } else {
                                            this.soiArray[index] = soi;
                                        }
                                    }
                                } finally {
                                    soiSet.close();
                                }
                            }
                        } catch (EOFException e) {
                            this.soiArray = new SecurityObjectIndicator[0];
                            logger.log(Level.FINE, "End of file", e);
                        }

                    }
                }
            }
        }
    }

    /**
     * Maps each tag through lookupDataGroupNumberByTag in list order, giving one entry per tag.
     */
    public List<Integer> getDGNumbers() {
        List<Integer> dataGroupList = new ArrayList();
        Iterator tagIterator = tagList.iterator();

        while(tagIterator.hasNext()) {
            int tag = (Integer)tagIterator.next();
            dataGroupList.add(DrivingLicenseFile.lookupDataGroupNumberByTag(tag));
        }

        return dataGroupList;
    }

    /**
     * Returns the internal array itself, so changes made by the caller change this file.
     */
    public SecurityObjectIndicator[] getSOIArray() {
        return this.soiArray;
    }

    /**
     * Returns the live list; edits through it appear in later writeContent output.
     */
    public List<Integer> getTagList() {
        return this.tagList;
    }

    public String getVersion() {
        return "" + this.majorVersion + "." + this.minorVersion;
    }

    /**
     * Appends only when the tag is absent; contains compares Integer values, not references.
     */
    public void insertTag(Integer tag) {
        if (!this.tagList.contains(tag)) {
            this.tagList.add(tag);
        }

    }

    /**
     * Stores the array as given, without the copy the constructor makes.
     */
    public void setSOIArray(SecurityObjectIndicator[] soiArray) {
        this.soiArray = soiArray;
    }

    public String toString() {
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append("COMFile: ");
        resultBuilder.append("Version " + this.majorVersion + "." + this.minorVersion);
        resultBuilder.append(", [");
        int count = 0;
        int size = this.tagList.size();

        int tag;
        // count tracks the position so a comma follows every tag but the last; with three tags,
        // commas follow counts 0 and 1.
        for(Iterator tagIterator = this.tagList.iterator(); tagIterator.hasNext(); ++count) {
            tag = (Integer)tagIterator.next();
            resultBuilder.append("DG" + DrivingLicenseFile.lookupDataGroupNumberByTag(tag));
            if (count < size - 1) {
                resultBuilder.append(", ");
            }
        }

        resultBuilder.append("]");
        SecurityObjectIndicator[] indicators = this.soiArray;
        int indicatorCount = indicators.length;

        // The variable tag is reused here as the array index.
        for(tag = 0; tag < indicatorCount; ++tag) {
            SecurityObjectIndicator soi = indicators[tag];
            resultBuilder.append(" ");
            resultBuilder.append(soi.toString());
        }

        return resultBuilder.toString();
    }

    /**
     * Each writeTag opens an object that a later writeValueEnd closes, so the ends must follow the
     * nesting: version, then tag list, then the outer 0x60.
     */
    public void writeContent(OutputStream outputStream) throws IOException {
        TLVOutputStream tlvOut;
        if (outputStream instanceof TLVOutputStream) {
            tlvOut = (TLVOutputStream)outputStream;
        } else {
            tlvOut = new TLVOutputStream(outputStream);
        }

        tlvOut.writeTag(96);
        tlvOut.writeTag(24321);
        // Each version number goes out as a single byte, the inverse of reading the two-byte
        // version value.
        tlvOut.write(this.majorVersion);
        tlvOut.write(this.minorVersion);
        tlvOut.writeValueEnd();
        tlvOut.writeTag(92);
        Iterator tagIterator = this.tagList.iterator();

        while(tagIterator.hasNext()) {
            int tag = (Integer)tagIterator.next();
            // Each tag is written as one byte, matching the one-byte-per-tag parsing.
            tlvOut.write(tag);
        }

        tlvOut.writeValueEnd();
        // An empty array omits the 0x86 object entirely, a layout the parser accepts through its
        // end-of-file path.
        if (this.soiArray.length > 0) {
            tlvOut.writeTag(134);
            ASN1Sequence[] seqArray = new ASN1Sequence[this.soiArray.length];

            for(int i = 0; i < this.soiArray.length; ++i) {
                seqArray[i] = this.soiArray[i].getASN1Sequence();
            }

            ASN1Set soiSet = new DERSet(seqArray);
            // writeValue gives the 0x86 object the full DER-encoded SET as its value, so this
            // object needs no writeValueEnd of its own.
            tlvOut.writeValue(soiSet.getEncoded());
        }

        // Closes the outer 0x60 object.
        tlvOut.writeValueEnd();
    }

    public int getTag() {
        return 96;
    }
}
