/*
 * Holds two separate sets of int constants: action kinds, and task priorities where larger values
 * rank higher, from lowest (1) to highest (4).
 */
package com.valvoza.engine.common;

public class ActionPriority {
    
    //ACTION CONST
    public static final int ACTION_SHORT_DIGEST_ONLY_BACKGROUND = 2;
    /**
     * Action codes are not in numeric order: standard background is 1, short digest 2.
     */
    public static final int ACTION_STANDARD_BACKGROUND = 1;
    public static final int ACTION_INITIAL_SYNC = 3;
    public static final int ACTION_SELECTED_MAIL = 4;
    
    //***************** priority consts ***************

    public final static int PRIORITY_LOWEST = 1;
    public final static int PRIORITY_BELOW_NORMAL = 2;
    public final static int PRIORITY_ABOVE_NORMAL = 3;
    public static final int PRIORITY_HIGHEST = 4;
}
