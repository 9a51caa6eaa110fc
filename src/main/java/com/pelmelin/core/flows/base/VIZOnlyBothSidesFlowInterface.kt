/*
 * Merges the VIZ and document-type settings, without any NFC members, and adds nothing new.
 */
package com.pelmelin.core.flows.base

interface VIZOnlyBothSidesFlowInterface : VIZFlowInterface, DocumentTypeFlowInterface
