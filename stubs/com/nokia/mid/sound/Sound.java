// Stand-in for the Nokia sound API's Sound, which no registry serves: the phone's speaker. It
// plays nothing aloud; a played sound counts as playing (state 0) until it is stopped or its
// length, one millisecond a byte of data a loop, has passed, then as stopped (state 1).
package com.nokia.mid.sound;

public class Sound {
    private final int length;
    private long end;
    private int gain;

    /**
     * type is ignored here; the Nokia class reads data in that format.
     */
    public Sound(byte[] data, int type) {
        length = data.length;
    }

    public void play(int loops) {
        end = System.currentTimeMillis() + (long) length * loops;
    }

    public void stop() {
        end = 0;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getState() {
        return System.currentTimeMillis() < end ? 0 : 1;
    }
}
