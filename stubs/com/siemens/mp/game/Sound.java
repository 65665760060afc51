/*
 * Stand-in for the Siemens phone API's Sound, which a Siemens phone brings with it and no registry
 * serves. It only names the tone on standard error, and is kept out of the MIDlet jar.
 */
package com.siemens.mp.game;

public class Sound {
    public static void playTone(int freq, int time) {
        System.err.println("tone " + freq + " Hz, " + time + " ms");
    }
}
