/*
 * Identifies the ad unit in every public callback; two values with the same unit id are equal.
 */
package com.alrebex.out

data class RXAdInfo(val unitId: String)
