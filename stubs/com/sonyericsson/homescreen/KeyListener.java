// Stand-in for the Sony Ericsson homescreen API (not available off the phone): the key listener a
// homescreen widget registers.
package com.sonyericsson.homescreen;

public interface KeyListener {
    void keyPressed(int keyCode);
}
