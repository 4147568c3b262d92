package com.ixrenix.jiyansdk;

/**
 * Holds the init state and tells one listener of each change (on the main thread, where
 * AuthHelper sets it).
 */
public class InitStateObserver {

    public interface Listener {
        void initStateChanged(InitState state);
    }

    private static InitState state = InitState.UNINIT;
    /**
     * Only one listener is kept; setting another replaces the first.
     */
    private static Listener listener;

    public static InitState getState() {
        return state;
    }

    public static void setListener(Listener listener) {
        InitStateObserver.listener = listener;
    }

    static void setState(InitState state) {
        // The state is stored before the listener is told, so getState inside the listener gives
        // the new state.
        InitStateObserver.state = state;
        if (listener != null) {
            listener.initStateChanged(state);
        }
    }
}
