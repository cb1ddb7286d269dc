// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's lights
// and vibrator. It only keeps their state, as a phone without them would.
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lights;
    private static long vibraUntil;

    public static void setLights(int num, int level) {
        lights = level;
    }

    /**
     * freq is ignored here; only the vibration's end time is kept.
     */
    public static void startVibra(int freq, long duration) {
        vibraUntil = System.currentTimeMillis() + duration;
    }

    public static void stopVibra() {
        vibraUntil = 0;
    }
}
