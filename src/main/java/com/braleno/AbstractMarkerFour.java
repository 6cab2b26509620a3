/*
 * Declares an empty abstract class with no fields or methods, only the implicit default
 * constructor.
 */
package com.braleno;

public abstract class AbstractMarkerFour {
}
