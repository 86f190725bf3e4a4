// Stand-in for the game engine's player interface (the engine can't be had here):
// only the nested callback type that the app implements for the game's script.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
