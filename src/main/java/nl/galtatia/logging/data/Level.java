package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Bookkeeping object that stores the name, numbered level and resource
 * bundle name of the logged message.
 */
@Setter
@EqualsAndHashCode
@ToString
public class Level implements Serializable {
    private String name;
    /**
     * Primitive int, so an unset value reads 0 rather than null, unlike the other fields.
     */
    private int value;
    private String resourceBundleName;
}
