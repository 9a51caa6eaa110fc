package com.renvovo.idscan.bento.enterprice.journey

import com.renvovo.idscan.bento.enterprice.ADDRESS_DOCUMENT
import com.renvovo.idscan.bento.enterprice.BACKSIDE
import com.renvovo.idscan.bento.enterprice.DATACHECKS
import com.renvovo.idscan.bento.enterprice.FRONTSIDE
import com.renvovo.idscan.bento.enterprice.GENERAL
import com.renvovo.idscan.bento.enterprice.LIVENESS
import com.renvovo.idscan.bento.enterprice.NFCSCAN
import com.renvovo.idscan.bento.enterprice.NONE
import com.renvovo.idscan.bento.enterprice.PASSIVE_LIVENESS
import com.renvovo.idscan.bento.enterprice.SELFIE
import com.renvovo.idscan.bento.enterprice.UNKNOWN

/**
 * A step of a journey. rawAction starts as the server's name of the step; parseAction sets it to
 * the string it read, with the attempt and retry flag taken from its suffix.
 */
enum class Action(var rawAction: String) {
    DataChecks(DATACHECKS),
    Liveness(LIVENESS),
    PassiveLiveness(PASSIVE_LIVENESS),
    Selfie(SELFIE),
    BackSide(BACKSIDE),
    FrontSide(FRONTSIDE),
    AddressDocument(ADDRESS_DOCUMENT),
    NfcScan(NFCSCAN),
    None(NONE),
    Unknown(UNKNOWN),
    General(GENERAL);

    /**
     * Enum constants are single instances. Attempt, isRetry and rawAction are shared by every
     * holder of the constant and keep whatever was last set.
     */
    var attempt: RequiredActionAttempted = RequiredActionAttempted.REQUIRED_ACTION_FIRST_ATTEMPT
    var isRetry: Boolean = false
}
