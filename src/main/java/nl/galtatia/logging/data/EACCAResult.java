/*
 * Serializable value holder for a key hash, key id and OID, filled through Lombok setters.
 */
package nl.galtatia.logging.data;

import java.io.Serial;
import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class EACCAResult implements Serializable {
    @Serial
    private static final long serialVersionUID = 195116L;

    /**
     * Lombok's generated equals compares this array by content.
     */
    private byte[] keyHash;
    private String keyId;
    private String OID;

    public EACCAResult() {
    }
}
