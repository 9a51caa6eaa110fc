package com.renvovo.idscan.bento.enterprice

/**
 * Base of the server's answers to the journey calls.
 */
open class Response
