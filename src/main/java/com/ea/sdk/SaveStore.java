package com.ea.sdk;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** Interface to the MIDP RMS on the J2ME side. 
 *  Record 1 holds a table that maps each save slot to its record. */
public final class SaveStore {
  
  
  // ***** fields *****
  
  
  private static SaveStore instance = null;
  
  /** Shared name of slot store for this title. */
  private static String storeName = "sdk";
  
  private static byte defaultFlag = 00;
  
  /* Table of slot flags. */
  private byte[] slotTable;
  
  
  // ***** constructor *****
  
  
  protected SaveStore() {
    
    // Slot table layout: entry 0 holds the last record id assigned, entries 1..9 hold each slot's
    // record id, 0 when never saved and id + 10 when deleted. Ids run 2..10, so any value above 10
    // is a deletion mark.
    RecordStore store = null;
    
    try {
      // create or open save store
      store = RecordStore.openRecordStore(storeName, true);
      
      // create a slot table if one does not yet exist
      if (store.getNumRecords() < 1) {
        
        // In a new store this first record gets id 1, which every later call treats as the slot
        // table.
        slotTable = new byte[10];
        
        slotTable[0] = 1;
        
        store.addRecord(slotTable, 0, slotTable.length);
      }
      else
        slotTable = store.getRecord(1);
    }
    catch (RecordStoreException rse) {
      rse.printStackTrace();
      
      // If the store cannot be read, every slot starts empty, in memory only.
      slotTable = new byte[10];
    }
    finally {
      try {
        if (store != null)
          store.closeRecordStore();
      }
      catch (RecordStoreNotOpenException rsnoe) {
        rsnoe.printStackTrace();
      }
      catch (RecordStoreException rse) {
        rse.printStackTrace();
      }
    }
  }
  
  
  // ******* singleton *****
  
  
  public static SaveStore getInstance() {
    
    if (instance == null)
      instance = new SaveStore();
    
    return instance;
  }
  
  
  // ***** lifecycle *****
  
  
  public final void write(int index, byte[] data) {
    
    // Only slots 1..9 are valid, since entry 0 is the counter. Errors are printed and the write is
    // dropped.
    RecordStore store = null;
    
    try {
      // ensure a valid index was specified
      if ((index <= 0) || (index >= 10))
        throw new RecordStoreException();
      
      // open record store
      store = RecordStore.openRecordStore(storeName, false);
      
      // first save into this slot: add a new record
      if (slotTable[index] == 0) {
        
        // Assumes RMS hands out the next id as slotTable[0] + 1, which holds while records are
        // only added here.
        store.addRecord(data, 0, data.length);
        
        slotTable[index] = ++slotTable[0];
        
        store.setRecord(1, slotTable, 0, slotTable.length);
      }
      // slot was deleted: reuse its record
      else if (slotTable[index] > 10) {
        
        // Removing the mark restores the record id, e.g. 13 back to 3, and the old record is
        // overwritten instead of adding a new one.
        slotTable[index] -= 10;
        
        store.setRecord(slotTable[index], data, 0, data.length);
        
        store.setRecord(1, slotTable, 0, slotTable.length);
      }
      else
        store.setRecord(slotTable[index], data, 0, data.length);
    }
    catch (RecordStoreException rse) {
      rse.printStackTrace();
    }
    finally {
      try {
        if (store != null)
          store.closeRecordStore();
      }
      catch (RecordStoreNotOpenException rsnoe) {
        rsnoe.printStackTrace();
      }
      catch (RecordStoreException rse) {
        rse.printStackTrace();
      }
    }
  }
  
  
  /**
   * Returns null for an empty or deleted slot, an invalid index or a store error; the finally
   * block still closes the store after the return.
   */
  public final byte[] read(int index) {
    
    RecordStore store = null;
    
    try {
      // ensure a valid index was specified
      if ((index <= 0) || (index >= 10))
        throw new RecordStoreException();
      
      // check for an empty or invalid slot
      if ((slotTable[index] == 0) || (slotTable[index] > 10))
        return null;
      
      // open record store
      store = RecordStore.openRecordStore(storeName, false);
      
      // return the slot contents
      return store.getRecord(slotTable[index]);
    }
    catch (RecordStoreException rse) {
      rse.printStackTrace();
    }
    finally {
      try {
        if (store != null)
          store.closeRecordStore();
      }
      catch (RecordStoreNotOpenException rsnoe) {
        rsnoe.printStackTrace();
      }
      catch (RecordStoreException rse) {
        rse.printStackTrace();
      }
    }
    
    return null;
  }
  
  
  /**
   * The record itself is kept and only marked, so the next write to this slot reuses it.
   */
  public final void deleteSlot(int index) {
    
    RecordStore store = null;
    
    try {
      // ensure a valid index was specified
      if ((index <= 0) || (index >= 10))
        throw new RecordStoreException();
      
      // open record store
      store = RecordStore.openRecordStore(storeName, false);
      
      // check for a valid save slot
      if ((slotTable[index] == 0) || (slotTable[index] > 10))
        return;
      
      // mark the slot as deleted
      slotTable[index] += 10;
      
      // save the updated slot table
      store.setRecord(1, slotTable, 0, slotTable.length);
    }
    catch (RecordStoreException rse) {
      rse.printStackTrace();
    }
    finally {
      try {
        if (store != null)
          store.closeRecordStore();
      }
      catch (RecordStoreNotOpenException rsnoe) {
        rsnoe.printStackTrace();
      }
      catch (RecordStoreException rse) {
        rse.printStackTrace();
      }
    }
  }
  
  
  public final boolean isSlotEmpty(int index) {
    
    // Indices outside 1..9 report false, not empty.
    if ((index > 0) && (index < 10) && ((slotTable[index] == 0) || 
            (slotTable[index] > 10)))
      return true;
    
    return false;
  }
  
  
}
