/*
 * Overrides both hooks only to call the interface defaults, and inherits onUploadStarted
 * unchanged, so its behaviour is exactly the default navigator's.
 */
package com.wellenix.mjcs.customerJourney

import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action

class DefaultCustomerJourneyNavigator : CustomerJourneyNavigator {

    override fun actionBefore(action: Action, responseUpload: ResponseUpload?): CustomerJourneyFragment? {
        return super.actionBefore(action, responseUpload)
    }

    override fun actionBeforeCancel(): CustomerJourneyCancelFragment? {
        return super.actionBeforeCancel()
    }
}
