/*
 * A flow counts as client-server if it has a Committable session, an access key or an OAuth token.
 */
package com.pelmelin.core.utils

import com.pelmelin.core.flows.base.Flow
import nl.galtatia.iddoc.connector.api.Committable

internal fun Flow.isClientServerSession(): Boolean {
    return readIDSession is Committable || accessKey != null || oAuthToken != null
}
