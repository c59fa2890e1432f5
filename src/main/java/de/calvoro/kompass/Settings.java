package de.calvoro.kompass;

class Settings {
	int language; // 0=deutsch
	int cityIndex;
	boolean summerTime;
	/**
	 * Clock shows local time instead of GMT and must be corrected.
	 */
	boolean gmtError; // korrigiere die GMT-Uhrzeit (fuer den Sonnenstand)

	public Settings() {
	}
	
	public String toString() {
		return language+" "+cityIndex+" "+summerTime+" "+gmtError;
	}

}
