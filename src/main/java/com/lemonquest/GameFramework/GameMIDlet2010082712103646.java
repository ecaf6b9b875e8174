/*
 * Runs the game as a MIDlet: the first startApp creates the GameState canvas, shows it, and starts
 * a thread that runs its loop. That thread destroys the MIDlet once runLoop returns. Later
 * startApp and pauseApp calls only flip the shared GameState.paused flag.
 */
package com.lemonquest.GameFramework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameState;

/**
 * The MIDlet. The first startApp builds the game and runs its loop on a thread of its own; when
 * the loop ends (exit, "more games" or a fatal error) the MIDlet is destroyed. GameState calls
 * startApp and pauseApp again from showNotify and hideNotify.
 */
public class GameMIDlet2010082712103646 extends MIDlet implements Runnable {
    /** Cleared by GameState when the game ends. */
    public boolean running;
    private GameState game;

    public void startApp() {
        GameState.paused = false;
        // game stays set after the first start, so a resume after pauseApp only clears paused and
        // never builds a second game or loop thread.
        if (game == null) {
            game = new GameState(this);
            running = true;
            Display.getDisplay(this).setCurrent(game);
            new Thread(this).start();
        }
    }

    public void pauseApp() {
        GameState.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void run() {
        game.runLoop();
        notifyDestroyed();
    }
}
