/*
 * Stand-in for the TVBus P2P engine's callback interface (com.tvbus.engine, a native SDK that no
 * registry serves). Each callback gets a JSON object as text.
 */
package com.tvbus.engine;

public interface TVListener {
    void onInited(String result);

    void onStart(String result);

    void onPrepared(String result);

    void onInfo(String result);

    void onStop(String result);

    void onQuit(String result);
}
