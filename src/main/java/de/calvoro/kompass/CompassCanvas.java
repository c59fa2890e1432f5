/*
 * Shows where the sun stands so the phone can be turned to find north. A timer task calls
 * updateTime every 30 seconds. updateTime reads the clock, applies the UTC offset, GMT-error flag
 * and longitude held by the OptionsForm plus an hour shift set by keys, asks SunTable for the
 * sun's azimuth and stores it with formatted time strings. paint only draws from those fields: as
 * a compass rose with a sun marker, as a bare needle in compass mode, or as a text info view.
 * Commands and number keys switch showInfo, compassMode and hourOffset, then repaint.
 */
package de.calvoro.kompass;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class CompassCanvas extends Canvas implements  CommandListener {
	Display display;
	MIDlet midlet;
	Timer timer;
	TimerTask refreshTask;
	OptionsForm options;
	int width; int height; int lineHeight;
	String dateText = "", localTime = "", gmtTime = "";
	String hintText = "";
	SunTable sunCalc;
	/**
	 * radius is the full length of the cross drawn by paintCompass and is set once in the
	 * constructor; left and top are where that square starts.
	 */
	int radius, left, top;
	boolean showInfo;
	boolean compassMode;
	/**
	 * Whole hours added to the clock by keys 4 and 6, so the sun position can be shown for another
	 * hour; key 5 sets it back to 0.
	 */
	int hourOffset;
	int sunAngle; // 0..359; 0= sun at northline, 180 = sun at southline

	public static final Command
	    aboutCommand       = new Command("About",  Command.HELP, 1),
	    helpCommand       = new Command("Help",  Command.HELP, 1),
	    keysCommand		= new Command("Keys",  Command.HELP, 2),
	    exitCommand       = new Command("Exit",  Command.HELP, 3),
	    optionsCommand    = new Command("Options", Command.SCREEN, 1),
	    infoCommand       = new Command("Info", Command.EXIT, 0),
	    compassCommand    = new Command("Compass", Command.EXIT, 0);
	
	
	        
	
	static final int ABOUT_TITLE = 0;
	static final int ABOUT_TEXT = 1;
	static final int HELP_TITLE = 2;
	static final int HELP_TEXT = 3;
	static final int KEYS_TITLE = 4;
	static final int KEYS_TEXT = 5;
	/**
	 * Two entries per text index, German first and English second, so a new text needs both
	 * languages in that order.
	 */
	private static String[] TEXTS = {
	    	"HandyKompass 1.0",
	    	"HandyCompass 1.0",
	    	"(c)Copyright 2003 Max Mustermann\nAnzeige der Himmelsrichtung ohne Gewähr!\nMehr gratis Software für Handys unter www.freeware.example",
	    	"(c)Copyright 2003 Max Mustermann\nDisplay of direction without warranty!\nMore free software for handys at www.freeware.example",
	    	"Hilfe",
	    	"Help",
	    	"Diese Version des HandyKompass funktioniert nur auf der nördlichen Erdhalbkugel!\nStelle Sommerzeit und Ort unter Options ein.\nFür Siemens-Handys klicke evtl. GMT-Error.\nPrüfe, ob die Uhrzeit stimmt.\nHalte das Handy waagerecht und drehe es so,dass der Kreis mit dem X in Richtung der Sonne zeigt.\nDamit zeigt der Kompass die Richtung auf +/-3 Grad genau an.\nMehr Info gibt es unter www.freeware.example.",
	    	"This version of Handycompass only works on the northern hemisphere!\nSet summertime and city in Options menu.\nFor Siemens Handys may be GMT-Error must be set.\nCheck time.\nHold handy horizontally and turn it so that the circle with the X inside points to the sun.\nThe display shows the direction with +/-3 degrees deviation.\nMore info under www.freeware.example.",
	    	"Tasten",
	    	"Keys",
	    	"0: wechselt zwischen Zeitinfo und Kompass\n4: eine Stunde früher\n5: Kompass ausblenden\n6: eine Stunde später\n",
	    	"0: switch between timeinfo and compass\n4: one hour earlier\n5: hide compass\n6: one hour later\n",
	};
	    /**
	     * Example: HELP_TEXT 3 with language 1 gives entry 7, the English help; language is
	     * expected to be 0 or 1.
	     */
	    String localize(int index) {
	    	return TEXTS[index*2 + options.settings.language];
	    }

	    void showAlert(int titleIndex, int textIndex) {
			Alert alert = new Alert(localize(titleIndex));
			alert.setString(localize(textIndex));
			// FOREVER keeps the alert up until the user dismisses it, after which the display
			// returns to the screen shown before.
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
	    }
	

	CompassCanvas(MIDlet midlet, OptionsForm options) {
		super();
		this.midlet = midlet;
	    display = Display.getDisplay(this.midlet);
	    this.options = options;
		sunCalc = new SunTable();
		addCommand(optionsCommand);
		addCommand(exitCommand);
		addCommand(aboutCommand);
		addCommand(helpCommand);
		addCommand(keysCommand);
		addCommand(infoCommand);
		setCommandListener(this);		
		
	    width = getWidth();
	    height = getHeight();
	    // radius becomes the shorter screen side minus 2; example: a 128x160 screen gives radius
	    // 126, left 1 and top 17.
	    radius = width;
	    if (height < radius)
	    	radius = height;
	    radius -= 2;
	    left = (width-radius)/2;
	    top = (height-radius)/2;
	    lineHeight = Font.getDefaultFont().getHeight();
	    
		timer = new Timer();
		// The task keeps this canvas and runs on the timer thread; the MIDlet cancels the timer on
		// pause and exit.
		refreshTask = new RefreshTask(this);

		// refresh every 30 seconds
		timer.schedule(refreshTask, 100, 30000);
	}

    public void commandAction(Command c, Displayable s) {
        if (c == optionsCommand) {
        	// OK closed the store; reading the settings again reopens it so the next OK is saved.
        	options.setSettings(SettingsStore.getSettings());
			display.setCurrent(options);
        } else if (c == aboutCommand) {
			showAlert(ABOUT_TITLE, ABOUT_TEXT);
        } else if (c == helpCommand) {
			showAlert(HELP_TITLE, HELP_TEXT);
        } else if (c == keysCommand) {
			showAlert(KEYS_TITLE, KEYS_TEXT);
        } else if (c == infoCommand) {
        	// Only the flag and the swap of the Info and Compass commands change here; the repaint
        	// after the chain draws the new view.
        	showInfo = true;
        	removeCommand(infoCommand);
        	addCommand(compassCommand);
        } else if (c == compassCommand) {
        	exitInfo();
        	// Leaving the info view by this command also drops compass mode.
        	compassMode = false;
        } else if (c == exitCommand) {
			// notifyDestroyed does not call destroyApp, so the MIDlet cleans up first.
			((HandyKompass)midlet).destroyApp(true);
			midlet.notifyDestroyed();
        }
        repaint();
    }

    void exitInfo() {
    	showInfo = false;
    	removeCommand(compassCommand);
    	addCommand(infoCommand);
    }
	/**
	 * Four rows at y = 2 plus a multiple of lineHeight: local time and date, GMT time and offset,
	 * city and longitude, sun azimuth.
	 */
	public void paintInfo(Graphics g) {
		g.drawString(localTime, 2, 	2, 				Graphics.TOP|Graphics.LEFT);
		g.drawString(dateText, width, 2, 			Graphics.TOP|Graphics.RIGHT);
		g.drawString(gmtTime, 2, 2+lineHeight*1, 	Graphics.TOP|Graphics.LEFT);
		// Negative numbers already carry their minus sign, so only zero and up get a plus;
		// example: offset 2 shows +2h, -5 shows -5h.
		String sign = options.utcOffset >= 0 ? "+" : "";
		g.drawString(sign+options.utcOffset+"h", width, 2+lineHeight*1,
				Graphics.TOP|Graphics.RIGHT);
		g.drawString(options.cityName, 2, 			2+lineHeight*2, Graphics.TOP|Graphics.LEFT);
		sign = options.longitude >= 0 ? "+" : "";
		g.drawString(sign+options.longitude+"°", width, 2+lineHeight*2,
								Graphics.TOP|Graphics.RIGHT);
		g.drawString("Sun at "+sunAngle+"°", 2, 2+lineHeight*3,
				Graphics.TOP|Graphics.LEFT);
	}
	
	void paintCompass(Graphics g) {
		// The first two lines form the cross through the centre; the next two draw a small X
		// within 6 pixels of the centre.
		g.drawLine(left, height/2, left+radius, height/2);
		g.drawLine(width/2, top, width/2, top+radius);
		g.drawLine(width/2-6, height/2-6, width/2+6, height/2+6);
		g.drawLine(width/2-6, height/2+6, width/2+6, height/2-6);
		// Outlines of the four points of the star, each from a corner of that X to a cross end.
		g.drawLine(width/2-6, height/2-6, width/2, top);
		g.drawLine(width/2+6, height/2-6, left+radius, height/2);
		g.drawLine(width/2-6, height/2+6, width/2, top+radius);
		g.drawLine(width/2-6, height/2-6, left, height/2);
		// Fans lines from points along the X's diagonals to each tip, filling one half of each
		// point solid.
		for (int i = 0; i < 7; i++) {
			g.drawLine(width/2+i, height/2-i, width/2, top);
			g.drawLine(width/2+i, height/2+i, left+radius, height/2);
			g.drawLine(width/2+i, height/2+i, width/2, top+radius);
			g.drawLine(width/2-i, height/2+i, left, height/2);
		}
		// Labels sit beside the top, right, left and bottom ends, matching the needle, which draws
		// azimuth 90 to the right.
		g.drawChar('N', width/2+6, top+2, Graphics.TOP|Graphics.LEFT);
		g.drawChar('O', left+radius-2, height/2+6, Graphics.TOP|Graphics.RIGHT);
		g.drawChar('W', left+2, height/2-6, Graphics.BOTTOM|Graphics.LEFT);
		g.drawChar('S', width/2-6, top+radius+2, Graphics.BOTTOM|Graphics.RIGHT);
	}
	
    public void paint(Graphics g) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0);
      if (showInfo) {
    	  paintInfo(g);
      } else {
    	  if (compassMode) {
    		  // Compass mode replaces the rose and time with a 10-pixel dot at the centre.
    		  g.fillArc(width/2-5, height/2-5, 10, 10, 0, 360);
    	  } else {
          	g.drawString(localTime, 2, 	2, 				Graphics.TOP|Graphics.LEFT);
          	g.drawString("local", 2, 2+lineHeight, 				Graphics.TOP|Graphics.LEFT);
    		  paintCompass(g);
    	  }
    	  paintNeedle(g);
      }
    }

    void paintNeedle(Graphics g) {
    	// Screen angles run counterclockwise from the left; 270 minus the azimuth maps south
    	// (180) to 90, so south lies down. Example: azimuth 90 gives 180, the sun drawn to the right.
    	int winkelDarstellung = 270-sunAngle; //winkel zeigt nach links statt rechts
        int sunX = width/2, sunY = height/2;
        // sunAngle 0, which SunTable returns outside its hours, gives 270 and leaves the marker at
        // the centre.
        if (winkelDarstellung != 270) {
        	// The marker sits (radius-10)/2 pixels from the centre scaled by the Trig value over
        	// 1000; the product is formed before the division, so small values are not cut to
        	// zero.
        	sunX -= (radius-10)/2*Trig.cos(winkelDarstellung)/1000;
            sunY += (radius-10)/2*Trig.sin(winkelDarstellung)/1000;
      	}
        // A filled white disc first blanks the rose lines under the marker, then the black outline
        // and X are drawn over it.
        g.setColor(0xffffff);
        g.fillArc(sunX-5, sunY-5, 11, 11, 0, 360);

        g.setColor(0);
        g.drawArc(sunX-5, sunY-5, 10, 10, 0, 360);
      	g.drawLine(sunX-5, sunY-5, sunX+5, sunY+5);
      	g.drawLine(sunX-5, sunY+5, sunX+5, sunY-5);
        if (compassMode) {
        	// The second line starts at the point mirrored through the centre, so together they
        	// form one line across the screen with the marker at one end.
        	g.drawLine(width/2, height/2, sunX, sunY);
        	g.drawLine(width - sunX, height - sunY, width/2, height/2);
        }        
    }

	/**
	 * Called when a key is pressed.
	 */
	protected void keyPressed(int keyCode) {
		switch (keyCode) {
		case KEY_NUM0:
			// Switches the view and the Info and Compass commands as those commands do, but keeps
			// the compass mode.
			if (showInfo)
				exitInfo();
			else
				commandAction(infoCommand, this);
			break;
		case KEY_NUM5:
			// Hides the info view before toggling compass mode and resetting the hour shift.
			exitInfo();
			compassMode = !compassMode;
			hourOffset = 0; // back to the current hour
			break;
		case KEY_NUM4:
			// Each press moves the shown sun position one hour; updateTime wraps the hour, so
			// repeated presses cycle through the day.
			hourOffset--;
			break;
		case KEY_NUM6:
			hourOffset++;
			break;
		}
		// Every key, handled or not, recomputes and redraws at once instead of waiting up to 30
		// seconds for the timer.
		updateTime();
		repaint();
	}

	private void updateTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		String year = "" + calendar.get(Calendar.YEAR);
		// Keeps the last two digits of the year; example: 2003 gives "03".
		year = year.substring(2);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// With the flag set the phone clock is taken as local time and turned into GMT; without it
		// the clock hour is used as GMT.
		if (options.settings.gmtError)
			hour -= options.utcOffset;
		// Example: 01:xx on the phone with offset 2 under GMT-error gives -1, which the wrap below
		// turns into 23.
		hour += hourOffset;
		// Offsets and shifts wrap around midnight, so the hours stay 0..23.
		hour = (hour%24 + 24)%24;
		int minute = calendar.get(Calendar.MINUTE);
		gmtTime = formatTime(hour, minute, "h(GMT)");
		dateText = day+"."+(month+1)+"."+year;
		// Each degree of longitude shifts local mean solar time by 4 minutes; example: longitude 9
		// adds 36 minutes.
		// Far from Greenwich this passes midnight, so it is wrapped into the day as well.
		int time = (hour*60+minute+options.longitude*4 + 1440)%1440;
		// time is minutes after midnight of local mean solar time; Calendar months start at 0,
		// hence month+1.
		sunAngle = sunCalc.sunAngle(month+1, day, time);
		// Local time is GMT plus the offset, and adding 24 keeps the sum at or above zero;
		// example: GMT 3 with offset -5 gives 22.
		localTime = formatTime((hour+options.utcOffset+24)%24, minute, "h");
	}

	/**
	 * Pads hour and minute to two digits; example: 7, 5 and "h" give "07:05h".
	 */
	String formatTime(int hour, int minute, String suffix) {
		StringBuffer buf = new StringBuffer();
		if (hour < 10) buf.append('0');
		buf.append(hour);
		buf.append(':');
		if (minute < 10) buf.append('0');
		buf.append(minute);
	    buf.append(suffix);
		return buf.toString();
	}

    static class RefreshTask extends TimerTask {
        private final CompassCanvas canvas;
        
        RefreshTask(CompassCanvas canvas) {
          this.canvas = canvas;
          
        }

        public void run()     {
    		// repaint only queues a paint, so the strings are set before the display draws them.
    		canvas.updateTime();
    		canvas.repaint();
        }
        
      }

      /**
       * Refreshes the strings whenever the canvas is shown again, such as after an alert or the
       * options form.
       */
      protected void showNotify() {
          super.showNotify();
          updateTime();
      }

      /**
       * Empty handlers: only key presses act, and pointer input is ignored.
       */
      protected void keyReleased(int keyCode) {
      }

      protected void keyRepeated(int keyCode) {
      }

      protected void pointerPressed(int x, int y) {
      }

      protected void pointerReleased(int x, int y) {
      }

      protected void pointerDragged(int x, int y) {
      }
	
}
