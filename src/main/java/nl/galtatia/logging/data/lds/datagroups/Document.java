/*
 * Mutable serializable bean that collects one document's data group objects, one set with ICAO
 * types and one with EDL types, plus its EFSOD record, each filled through a Lombok-generated
 * setter.
 */
package nl.galtatia.logging.data.lds.datagroups;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM;

@Setter
@EqualsAndHashCode
@ToString
public class Document implements Serializable {
    private static final long serialVersionUID = 40516L;
    @Getter
    private ICAODG1 dg1;
    private ICAODG11 dg11;
    private ICAODG12 dg12;
    private ICAODG14 dg14;
    private ICAODG15 dg15;
    private ICAODG2 dg2;
    private ICAODG7 dg7;
    private EDLDG1 edldg1;
    private EDLDG11 edldg11;
    private EDLDG12 edldg12;
    private EDLDG5 edldg5;
    private EDLEFCOM edlEFCOM;
    private ICAOEFCOM EFCOM;
    private String excludedNfcFields;
    @Getter
    private EFSOD EFSOD;
}
