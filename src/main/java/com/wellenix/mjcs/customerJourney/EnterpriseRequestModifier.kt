package com.wellenix.mjcs.customerJourney

import com.renvovo.idscan.bento.enterprice.AdditionalDataEntry

/**
 * The additional data the host adds to an upload before it is sent.
 */
class EnterpriseRequestModifier(val additionalData: MutableList<AdditionalDataEntry> = mutableListOf())
