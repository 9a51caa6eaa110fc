/*
 * Empty Fragment subclass with no layout or behaviour of its own.
 */
package com.pelmelin.core.fragments

import androidx.fragment.app.Fragment

class Cancel : Fragment()
