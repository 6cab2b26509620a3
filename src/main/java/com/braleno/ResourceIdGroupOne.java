/*
 * Holds four public static int fields set to fixed values; they are not final, so code can change
 * them at runtime.
 */
package com.braleno;

// Resource identifiers.
public abstract class ResourceIdGroupOne {
    public static int resourceIdOne = 2131231149;
    public static int resourceIdTwo = 2131231150;
    public static int resourceIdThree = 2131231151;
    public static int resourceIdFour = 2131231152;
}
