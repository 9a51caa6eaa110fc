/*
 * Merges the VIZ, document-type and NFC settings into one contract and adds nothing of its own.
 */
package com.pelmelin.core.flows.base

interface VIZNFCFlowInterface : VIZFlowInterface, DocumentTypeFlowInterface, NFCFlowInterface
