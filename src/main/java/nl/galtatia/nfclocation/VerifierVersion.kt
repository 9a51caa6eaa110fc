package nl.galtatia.nfclocation

import android.content.Context

fun Context.getVerifierVersion(): String {
    // The string resource is looked up by name at runtime
    val resourceId = resources.getIdentifier("readid_verifier_version", "string", packageName)
    // If the resource is absent, getIdentifier gives 0 and getString throws.
    val verifierVersion = getString(resourceId)
    return verifierVersion
}
