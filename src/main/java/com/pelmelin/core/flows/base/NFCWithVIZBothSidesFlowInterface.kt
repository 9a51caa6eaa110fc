/*
 * Adds no members beyond NFCWithVIZFlowInterface and serves only as a distinct type.
 */
package com.pelmelin.core.flows.base

interface NFCWithVIZBothSidesFlowInterface : NFCWithVIZFlowInterface
