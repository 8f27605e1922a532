/*
 * Declares three energy mode constants, ordered Off, Threshold, then Always.
 */
package org.lorvavex.app.design

enum class EnergyMode { Off, Threshold, Always }
