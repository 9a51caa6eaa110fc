/*
 * Empty abstract base that the result page item models here extend.
 */
package com.pelmelin.core.resultpage.model

abstract class ResultPageItem
