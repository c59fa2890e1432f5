package de.calvoro.kompass;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HandyKompass extends MIDlet {

    OptionsForm options;
    CompassCanvas compass;

    public HandyKompass() {
    }

    public void startApp() {
        options = new OptionsForm(Display.getDisplay(this));
        compass = new CompassCanvas(this, options);
        // The options form is built first because the canvas reads its settings; the back-link is
        // set before the canvas is shown.
        options.previous = compass;
        Display.getDisplay(this).setCurrent(compass);
    }

    public void pauseApp() {
        // startApp builds a new canvas with its own timer on resume, so this one stops here.
        compass.timer.cancel();
    }

    public void destroyApp(boolean unconditional) {
        compass.timer.cancel();
    }
}
