package nl.galtatia.nfclocation

import nl.galtatia.docmetadata.DocumentVersion
import nl.galtatia.mrtd.model.DocumentMetadata

/**
 * documentVersion is null when the queried database had no matching document.
 */
class DocumentMetadataResult(
    val source: DocumentMetadata.Source, // Whether the result came from the client or the server
    val databaseCreationTimestamp: Long, val documentVersion: DocumentVersion?) {
}
