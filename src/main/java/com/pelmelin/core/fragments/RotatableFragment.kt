/*
 * Marker interface with no members; implementing it only adds the type.
 */
package com.pelmelin.core.fragments

interface RotatableFragment
