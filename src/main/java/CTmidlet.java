/*
 * Ties the MIDlet lifecycle to a RacingCanvas: startApp creates the canvas once, quit drops it and
 * tells the platform to end, and destroyApp asks the canvas to stop through its static instance.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet {
    RacingCanvas screen;
    CTmidlet instance;

    public final void startApp() {
        // Once instance is set, every later startApp call does nothing.
        if (this.instance != null) {
        } else {
            this.instance = this;
            if (this.screen == null) {
                // Returns right after building the canvas, skipping the display and light steps
                // below.
                this.screen = new RacingCanvas(this);
                return;
            }
            Display.getDisplay(this.instance).setCurrent(this.screen);
            // Sets light 0 to level 100, the top of the 0–100 range.
            DeviceControl.setLights(0, 100);
            if (this.screen != null) {
                // Calls hideNotify and then showNotify on the canvas.
                RacingCanvas.instance.hideNotify();
            }
            if (this.screen != null) {
                RacingCanvas.instance.showNotify();
            }
        }
    }

    public final void pauseApp() {   }

    final void quit() {
        this.screen = null;
        this.notifyDestroyed();
    }

    public final void destroyApp(boolean stopAndExit) {
        if (this.screen != null) {
            // Only sets the flag on the static canvas instance; the MIDlet keeps its screen field.
            RacingCanvas.instance.stopRequested = true;
        }
    }
}
