package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.Data;
import nl.galtatia.logging.data.api.Metadata;

/**
 * 
 * This class stores the API metadata.
 */
@Data
public class API implements Serializable {

	/**
	 * Changing this value stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 599216L;

	private Metadata metadata;

}
