/*
 * Bundles one capture's request, allowed page configurations, result, completion and failure
 * strings and trace; Lombok @Data adds all accessors.
 */
package nl.galtatia.logging.data;

import lombok.Data;

@Data
public class VIZCapture {
    private VIZCaptureRequest request;
    private String[] allowedPageConfigurations;
    private VIZCaptureResult result;
    private String completion;
    private String failureCause;
    private Long cancelledAfter;
    private VIZCaptureTrace captureTrace;
}
