/*
 * Subclass of ReadIDActivity that adds nothing and behaves as its parent.
 */
package com.pelmelin.core.activities

class PortraitOnlyReadIDActivity : ReadIDActivity()
