/*
 * Stand-in for the phone maker's game canvas (com.alcatelonetouchx.JavaMagicGameCanvas), which only
 * the handset's own runtime supplies: the CanvasPlus key routing over a MIDP GameCanvas.
 */
package com.alcatelonetouchx;

public class JavaMagicGameCanvas extends CanvasPlus {

    protected JavaMagicGameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }
}
