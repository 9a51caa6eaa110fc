/*
 * Exception type that carries only a message describing the missing result.
 */
package nl.galtatia.iddoc.connector.http

class NoResultException(msg: String) : Exception(msg)
