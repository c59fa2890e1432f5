/*
 * Lets the user choose language, summer time, the GMT-error flag and a city, and turns the city
 * into the longitude and UTC offset that CompassCanvas reads from this form's fields.
 * refreshSelection opens SettingsStore and shows the saved Settings in the choice groups.
 * applySelection copies the groups back into that same Settings object and the derived fields. OK
 * applies, saves, closes the store and shows previous again, so the store must be reopened before
 * the next save; CompassCanvas does this when it shows the form.
 */
package de.calvoro.kompass;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class OptionsForm extends Form implements CommandListener {
	Display display;
	/**
	 * Screen to return to on OK; the MIDlet sets it to the canvas.
	 */
	Displayable previous;
	Settings settings;
	int utcOffset; // GMT + utcOffset = Ortszeit (Summertime inklusive!)
	/**
	 * Whole degrees, east positive and west negative, as in the city list.
	 */
	int longitude;
	String cityName = "";

    public static final Command     okCommand      = new Command("OK", Command.BACK, 0);

	void log(String msg) {
		System.out.println(msg);
	}
	/**
	 * refreshSelection reopens the store and reloads, so settings ends as the stored object
	 * whatever was passed in.
	 */
	public void setSettings(Settings settings) {
		this.settings = settings;
		refreshSelection();
	}
	/**
	 * The position of each city is the cityIndex stored in Settings, and the default 5 is
	 * Frankfurt, so reordering or inserting entries changes saved choices.
	 */
	Vector cities = new Vector();

	ChoiceGroup languageGroup;
	ChoiceGroup cityGroup;
	ChoiceGroup optionsGroup;

	OptionsForm(Display display) {
		super("Options");
		this.display = display;
		languageGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
		languageGroup.append("deutsch", null);
		languageGroup.append("english", null);
		append(languageGroup);
		append("---");
		
		optionsGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		optionsGroup.append("SummerTime", null);
		optionsGroup.append("GMT-Error", null);
		append(optionsGroup);
		append("---");
		
		// Each entry holds a name, a longitude in degrees and the standard-time UTC offset; summer
		// time adds one hour in applySelection.
		cities.addElement(new CityEntry("Lissabon", -9, 0));
		cities.addElement(new CityEntry("Dublin", -6, 0));
		cities.addElement(new CityEntry("Madrid", -4, +1));
		cities.addElement(new CityEntry("London", 0, 0));
		cities.addElement(new CityEntry("Paris", 2, +1));
		cities.addElement(new CityEntry("Frankfurt", 9, +1));
		cities.addElement(new CityEntry("Hamburg", 10, +1));
		cities.addElement(new CityEntry("Oslo", 11, +1));
		cities.addElement(new CityEntry("München", 12, +1));		
		cities.addElement(new CityEntry("Rom", 12, +1));		
		cities.addElement(new CityEntry("Berlin", 13, +1));
		cities.addElement(new CityEntry("Kopenhagen", 13, +1));		
		cities.addElement(new CityEntry("Prag", 14, +1));		
		cities.addElement(new CityEntry("Wien", 16, +1));		
		cities.addElement(new CityEntry("Stockholm", 18, +1));
		cities.addElement(new CityEntry("Budapest", 19, +1));
		cities.addElement(new CityEntry("Warschau", 21, +1));
		cities.addElement(new CityEntry("Helsinki", 25, +2));
		cities.addElement(new CityEntry("Moskau", 38, +3));		
		cities.addElement(new CityEntry("New York/NY", -74, -5));		
		cities.addElement(new CityEntry("Chicago/IL", -88, -6));		
		cities.addElement(new CityEntry("Santa Fe/NM", -106, -7));		
		cities.addElement(new CityEntry("LA/CA", -118, -8));		
		cities.addElement(new CityEntry("Honolulu/HI", -158, -10));		
		cities.addElement(new CityEntry("Tel Aviv", 35, 2));		
		cities.addElement(new CityEntry("Bangkog", 100, 7));
		cities.addElement(new CityEntry("Hong Kong", 114, 8));
		cities.addElement(new CityEntry("Tokyo", 140, 9));

		cityGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
		Enumeration entryIter = cities.elements();
		while (entryIter.hasMoreElements())
			cityGroup.append(((CityEntry)entryIter.nextElement()).name, null);
		
		append(cityGroup);
	 	
		// Loads stored values into the groups, then derives longitude, utcOffset and cityName, so
		// the canvas has them before its first paint.
		refreshSelection();
		applySelection();

		addCommand(okCommand);
		setCommandListener(this);
	}
	
	class CityEntry {
		String name;
		int longitude;
		int utcOffset;
		
		public CityEntry(String name, int longitude, int utcOffset) {
			this.name = name;
			this.longitude = longitude;
			this.utcOffset = utcOffset;
		}
		
	}

    public void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
        	// Order matters: save needs the store still open, and close follows it.
        	applySelection();
        	SettingsStore.save();
        	SettingsStore.close();
			display.setCurrent(previous);
        }

    }
    
    void applySelection() {
    	// settings is the object SettingsStore holds, so these writes are what save stores.
    	settings.language = languageGroup.getSelectedIndex();
    	settings.cityIndex = cityGroup.getSelectedIndex();
        cityName = cityGroup.getString(settings.cityIndex);
        CityEntry city = (CityEntry)cities.elementAt(settings.cityIndex);
		longitude = city.longitude;
		utcOffset = city.utcOffset;
		settings.summerTime = optionsGroup.isSelected(0);
		settings.gmtError = optionsGroup.isSelected(1);
		// Example: Frankfurt +1 with summer time gives utcOffset 2.
		if (settings.summerTime)
			utcOffset++;
    }
    
    void refreshSelection() {
    	SettingsStore.open();
    	settings = SettingsStore.getSettings();
    	// The stored language and city index must fit the groups (0..1 and 0..27), or ChoiceGroup
    	// throws IndexOutOfBoundsException.
    	languageGroup.setSelectedIndex(settings.language, true);
    	optionsGroup.setSelectedIndex(0, settings.summerTime);
    	optionsGroup.setSelectedIndex(1, settings.gmtError);
    	cityGroup.setSelectedIndex(settings.cityIndex, true);
    }

}
