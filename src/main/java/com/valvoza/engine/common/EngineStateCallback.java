package com.valvoza.engine.common;

/**
 * Extension of {@link Callback} this callback invoked when the engine changes its state. Child
 * of this class will need to implement all the methods in order to handle engine state change,
 * in case child will want to handle only partial of the methods it will need to make child abstract.
 */
public abstract class EngineStateCallback implements Callback<Integer> {

    @Override
    public void onResult(Integer result) {
        // Unboxing throws NullPointerException on a null state; values outside LoadingStates match
        // no case and are ignored.
        final int state = result;
        switch (state) {
        case LoadingStates.Initialize:
            onInitializing();
            break;
        case LoadingStates.Loaded:
            onLoaded();
            break;
        case LoadingStates.LoadingFailed:
            onLoadingFailed();
            break;
        case LoadingStates.Stopped:
            onStopped();
            break;
        }

    }

    public abstract void onInitializing();

    public abstract void onStopped();

    public abstract void onLoadingFailed();

    public abstract void onLoaded();

}
