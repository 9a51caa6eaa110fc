/*
 * Subclass of ReadIDActivity that adds nothing and behaves as its parent.
 */
package com.pelmelin.core.activities

class AllOrientationsReadIDActivity : ReadIDActivity()
