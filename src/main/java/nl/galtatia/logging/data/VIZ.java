/*
 * Holds front, back and custom captures in one Lombok @Data bean.
 */
package nl.galtatia.logging.data;

import lombok.Data;

@Data
public class VIZ {
    private VIZCapture front;
    private VIZCapture back;
    private VIZCapture custom;
}
