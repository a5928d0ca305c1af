/*
 * Stand-in for the smart pen SDK's dot-matrix location state
 * (com.smart.pen.core.symbol.LocationState): the project only names the type, in a callback
 * that nothing registers, so it has no states here.
 */
package com.smart.pen.core.symbol;

public enum LocationState {
}
