/*
 * Maps each ReflectionUtils.NFC value to the fragment class shown for it: NFC to NfcReadFragment
 * and NFC_RESULT to NfcResultFragment; an unmatched value throws IllegalStateException.
 */
package com.pelmelin.nfc.fragments;

import com.pelmelin.core.fragments.BaseFragment;
import com.pelmelin.core.utils.ReflectionUtils;

public class NFCNavigationHelper {

    public static Class<? extends BaseFragment> getFragmentClass(ReflectionUtils.NFC fragment) {
        switch (fragment) {
            case NFC:
                return NfcReadFragment.class;
            case NFC_RESULT:
                return NfcResultFragment.class;
        }
        throw new IllegalStateException("Unknown fragment: " + fragment.name());
    }
}
