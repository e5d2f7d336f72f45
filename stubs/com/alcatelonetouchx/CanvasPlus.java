/*
 * Stand-in for the phone maker's canvas class (com.alcatelonetouchx.CanvasPlus), which only the
 * handset's own runtime supplies. A plain MIDP GameCanvas that hands key presses and releases on to
 * the keyPress_m / keyReleas_m callbacks that the game's canvas overrides.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.game.GameCanvas;

public class CanvasPlus extends GameCanvas {

    protected CanvasPlus(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    protected void keyPressed(int keyCode) {
        keyPress_m(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyReleas_m(keyCode);
    }

    public void keyPress_m(int keyCode) {
    }

    public void keyReleas_m(int keyCode) {
    }
}
