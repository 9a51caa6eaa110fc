/*
 * Enumerates two selectable metadata API calls: document info and device info.
 */
package nl.galtatia.logging;

public enum APICallSelector {

    METADATA_GET_DOCUMENT_INFO,
    METADATA_GET_DEVICE_INFO;

}
