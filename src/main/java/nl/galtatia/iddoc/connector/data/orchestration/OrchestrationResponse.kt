package nl.galtatia.iddoc.connector.data.orchestration

/**
 * Represents possible Orchestration responses
 */
interface OrchestrationResponse
