/*
 * Gives the library's dialog layouts fixed ids as plain int constants; each value must stay equal
 * to the one pinned for its layout.
 */
package com.brirato.vyslib;

/**
 * Constant values for the layout resource ids that this library inflates.
 */
public final class LayoutIds
{
    /**
     * Constants inlined into the code that uses them; res/values/public.xml pins the same values.
     */
    public static final int dialog_imagegrid = 2130968608;
    public static final int dialog_loveourapp = 2130968609;
    public static final int dialog_moreapps = 2130968610;

}
