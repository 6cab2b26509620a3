/*
 * Holds four public static int fields with fixed initial values; being non-final, any code can
 * reassign them.
 */
package com.braleno;

// Resource identifiers.
public abstract class ResourceIdGroupFour {
    public static int resourceIdOne = 2131755232;
    public static int resourceIdTwo = 2131755233;
    public static int resourceIdThree = 2131755235;
    public static int resourceIdFour = 2131755238;
}
