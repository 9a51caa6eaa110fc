/*
 * Adds no members and reuses the combined VIZ and NFC flow contract.
 */
package com.pelmelin.core.flows.base

interface NFCWithVIZFallbackFlowInterface : VIZNFCFlowInterface
