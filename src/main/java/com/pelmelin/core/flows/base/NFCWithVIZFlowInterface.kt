@file:Suppress("INAPPLICABLE_JVM_NAME")

package com.pelmelin.core.flows.base

/**
 * VIZ plus NFC flows that can also choose to commit the session when NFC is skipped.
 */
interface NFCWithVIZFlowInterface : VIZNFCFlowInterface {
    /**
     * Whether the session will commit after the VIZ flow regardless of an initiated NFC flow.
     */
    @get:JvmName("shouldCommitSessionWithoutNFC")
    var shouldCommitSessionWithoutNFC: Boolean
}
