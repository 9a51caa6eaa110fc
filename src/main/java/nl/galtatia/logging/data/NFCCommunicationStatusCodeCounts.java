package nl.galtatia.logging.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Status code counts, grouped by operation group.
 */
@NoArgsConstructor
@Data
public class NFCCommunicationStatusCodeCounts implements Serializable {

    /**
     * Change this value if any properties from the class have changed.
     * Otherwise conversion from old objects will fail.
     */
    private static final long serialVersionUID = 564966L;

    /**
     * Each group starts as an empty list instead of null, so entries can be added without creating
     * the list first.
     */
    private List<NFCCommunicationStatusCodeCount> accessControl = new ArrayList<>();
    private List<NFCCommunicationStatusCodeCount> ldsBuffering = new ArrayList<>();
    private List<NFCCommunicationStatusCodeCount> verification = new ArrayList<>();
    private List<NFCCommunicationStatusCodeCount> document = new ArrayList<>();
}
