package com.valvoza.engine.common;

/**
 * Collection of constant values for Engine states.
 */
public class LoadingStates {

    /**
     * Values reported through EngineStateCallback; they must stay distinct because they are switch
     * cases.
     */
    public static final int Initialize = 0;
    public static final int LoadingFailed = 1;
    public static final int Loaded = 2;
    public static final int Stopped = 3;
    
}
