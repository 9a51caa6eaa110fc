/*
 * Mutable, serializable holder that groups four NFC performance measurements. Values go in through
 * Lombok-generated setters, and the generated equals, hashCode and toString read the fields
 * directly.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class NFCPerformanceMetrics implements Serializable {
    private static final long serialVersionUID = 156973L;

    private NFCPerformanceMetric accessControl;
    private NFCPerformanceMetric ldsBuffering;
    private NFCPerformanceMetric verification;
    private NFCPerformanceMetric document;
}
