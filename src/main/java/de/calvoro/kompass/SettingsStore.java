/*
 * Keeps one Settings object in static state and persists it as record 1 of the record store
 * "datastore". open creates the store if needed, writes defaults into an empty one and loads
 * record 1. save overwrites that record with the current object, and close releases the store.
 * save does nothing while the store is closed, so open must come first. Errors are logged and
 * otherwise ignored.
 */
package de.calvoro.kompass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStore {
  private static RecordStore store = null;
  /**
   * Shared with OptionsForm, which changes it in place; load replaces it with a new object.
   */
  static Settings settings;

  static void log(String msg) {
	  System.out.println(msg);
  }
  
  /**
   * The layout is two 4-byte ints, then two 1-byte booleans, 10 bytes in all, and load reads them
   * back in the same order. Returns null if writing fails; a caller's data.length then throws
   * inside its try and is logged.
   */
  private static byte[] serialize(Settings settings) {
    byte[] data = null;
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      dout.writeInt(settings.language);
      dout.writeInt(settings.cityIndex);
      dout.writeBoolean(settings.summerTime);
      dout.writeBoolean(settings.gmtError);
      data = bout.toByteArray();
      dout.close();
    } catch (Exception e) {
      log("init:"+e.toString());
    }
    return data;
  }
  
  public static void open() {
    try {
      // true creates the store on first use.
      store = RecordStore.openRecordStore("datastore", true);
      if (store.getNumRecords() == 0)
    	  createDefault();
      load();
    } catch (Exception e) {
      log("open error:"+e.getMessage());
    }
  }

  private static void createDefault() {
	  settings = new Settings();
	  settings.language = 0; // deutsch
	  // Index 5 is Frankfurt's position in the OptionsForm city list.
	  settings.cityIndex = 5; // Frankfurt
	  settings.summerTime = false;
	  settings.gmtError = false;
	  try {
	    byte [] data = serialize(settings);
	    // The first record added to a new store gets ID 1, the ID that load and save use.
	    store.addRecord(data, 0, data.length);
	  } catch (Exception e) {
	      log("init:"+e.toString());
	  }
  }
  
  public static void save() {
	  byte [] data = null;
    if (store != null) {
      try {
        data = serialize(settings);
        // Replaces record 1 in place, so the store keeps one record.
        store.setRecord(1, data, 0, data.length);
      } catch (Exception e) {
          log("write:"+e.toString());
      }
    }
  }

  private static void load() throws RecordStoreException {
	  // A store error or an empty record leaves the settings as they were; any other record
	  // replaces them, and a short one leaves the missing fields at their defaults.
	  byte [] data = store.getRecord(1);
	  if (data != null) {
		  settings = new Settings();
		    try {
		      ByteArrayInputStream bin = new ByteArrayInputStream(data);
		      DataInputStream din = new DataInputStream(bin);
		      settings.language = din.readInt();
		      settings.cityIndex = din.readInt();
		      settings.summerTime = din.readBoolean();
		      settings.gmtError = din.readBoolean();
		      din.close();
		    } catch (IOException e) {
		    	log("read:"+e.toString());
		    }
	  }
  }

  public static void close() {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
      // Cleared even when closing fails, so save does nothing until the next open.
      store = null;
    }
  }
  /**
   * Returns the shared object, not a copy; it stays null until open has loaded or created it.
   */
  public static Settings getSettings() {
	  return settings;
  }
}
