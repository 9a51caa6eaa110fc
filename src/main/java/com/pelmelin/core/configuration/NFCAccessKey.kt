/*
 * Serializable base for NFC access keys, fixing the document type at construction.
 */
package com.pelmelin.core.configuration

import java.io.Serializable

abstract class NFCAccessKey protected constructor(val documentType: DocumentType) :
    Serializable
