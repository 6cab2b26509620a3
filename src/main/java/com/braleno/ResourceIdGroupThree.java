/*
 * Holds one public static int field; not final, so it can be reassigned at runtime.
 */
package com.braleno;

// Resource identifier.
public abstract class ResourceIdGroupThree {
    public static int resourceIdOne = 2131558400;
}
