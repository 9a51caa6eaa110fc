/*
 * Looks up the repository's result by the NFCResult class and returns it as nullable.
 */
package com.pelmelin.nfc.utils

import com.pelmelin.core.repositories.ReadIDDataRepository
import com.pelmelin.nfc.results.NFCResult

internal fun ReadIDDataRepository.getNFCResult(): NFCResult? {
    return getResult(NFCResult::class.java)
}
