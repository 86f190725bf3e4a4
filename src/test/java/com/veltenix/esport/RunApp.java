package com.veltenix.esport;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: Robolectric hosts the app as Android would, and each line {@code <interface name> <message>}
 * of the calls file (-Dcalls=FILE) is played as the game's script: mvn -q test -Dtest=RunApp -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Game game = new Game();
        EgretNativeAndroid engine = game.engine();
        System.out.println("engine initialized on " + engine.url);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] call = line.split(" ", 2);
            System.out.println("> " + line);
            for (String answer : game.call(call[0], call.length > 1 ? call[1] : "")) {
                System.out.println("< " + answer);
            }
            if (game.engine() != engine) {
                engine = game.engine();
                System.out.println("engine initialized on " + engine.url);
            }
        }
        Thread.sleep(1000); // lets error reports still on their way reach the report server
        game.controller.pause().stop().destroy();
        System.out.println("app closed: engine paused " + engine.paused + ", exited " + engine.exited
                + ", callNative " + (engine.interfaces.containsKey("callNative") ? "kept" : "removed"));
    }
}
