/*
 * Abstract result base holding a nullable session; only subclasses can construct it.
 */
package com.pelmelin.core.results

import nl.galtatia.mrtd.model.ReadIDSession

public abstract class BaseResult protected constructor(
    public val readIDSession: ReadIDSession?
)
