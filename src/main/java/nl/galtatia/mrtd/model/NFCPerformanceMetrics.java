/*
 * Groups one NFCPerformanceMetric for each of four phases: access control, document, LDS buffering
 * and verification. No constructor assigns the fields, so each stays null until it is set, and
 * readers must check for null. The fields are package-private, so code in the same package can
 * also assign them without the setters.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class NFCPerformanceMetrics implements Serializable {

    private static final long serialVersionUID = 1L;

    NFCPerformanceMetric accessControl;
    NFCPerformanceMetric document;
    NFCPerformanceMetric ldsBuffering;
    NFCPerformanceMetric verification;

    public NFCPerformanceMetric getAccessControl() {
        return accessControl;
    }

    public NFCPerformanceMetric getDocument() {
        return document;
    }

    public NFCPerformanceMetric getLdsBuffering() {
        return ldsBuffering;
    }

    public NFCPerformanceMetric getVerification() {
        return verification;
    }

    public void setAccessControl(NFCPerformanceMetric accessControl) {
        this.accessControl = accessControl;
    }

    public void setDocument(NFCPerformanceMetric document) {
        this.document = document;
    }

    public void setLdsBuffering(NFCPerformanceMetric ldsBuffering) {
        this.ldsBuffering = ldsBuffering;
    }

    public void setVerification(NFCPerformanceMetric verification) {
        this.verification = verification;
    }
}
