/*
 * Keeps up to three preloaded sounds as byte arrays keyed by id and drives a single MMAPI Player.
 * loadSound copies data from ResourceLoader into a free slot. play stops any current player, picks
 * a MIME type from the first byte of the data, then creates, realizes, prefetches and starts a new
 * Player. A static instance is built when the class loads; its constructor marks every slot free
 * with -1 and checks whether "audio/x-wav" is supported. Looping and enabling are global flags
 * that every later play obeys.
 */
package com.ea.sdk;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager{
  
  // sound handling fields
  
  private static int reserved=0;
  private static Player player;
  
  /**
   * Slot i of sounds holds the data for the id in soundIds[i], and -1 marks a free slot.
   */
  private static byte[][] sounds = new byte[3][];
  private static int[] soundIds = new int[3];
  
  private static Vector pending = new Vector();
  private static int counter= 0;
  
  private static int volume = 100;
  private static boolean wavSupported = false;
  private static int currentSoundId = -1; // id of the sound playing, -1 if none
  /**
   * Starts at 1 and becomes -1 after enableLooping. Only -1 is passed to the player, and no shown
   * method sets it back.
   */
  private static int loopCount = 1;
  
  private static byte[] loadBuffer = null;
  private static SoundManager instance = new SoundManager();
  
  private static String[] supportedTypes = null;
  private static boolean enabled = true;


  // ***** initialization *****
  
  
  private SoundManager() {
    
    instance = this;
    
    for (int i = 0; i< 3;i++)
      soundIds[i] = -1;
    
    supportedTypes = Manager.getSupportedContentTypes(null);
    
    for (int i = 0; i< supportedTypes.length;i++){
      if (supportedTypes[i].compareTo("audio/x-wav")==0){
        wavSupported=true;
        break;
      }
    }
  }
  
  
  /** Makes the sounds played afterwards loop forever. **/
  public static void enableLooping(int id){
    
    // The id argument is ignored, so looping applies to every sound played afterwards.
    loopCount = -1;
  }
  
  
  /** Preloads a sound. **/
  public static void loadSound(int id){

    // An id that is already loaded returns at once without reloading. If all three slots are
    // taken, the sound is not loaded.
    for (int i = 0; i < 3; i++)
      if (soundIds[i]==id)
        return;
    
    // find empty slot
    
    for (int i = 0; i < 3; i++) {
      if (soundIds[i] == -1) {
        
      // load sound data through ResourceLoader

      loadBuffer = ResourceLoader.loadBytes(id);

      soundIds[i] = id;
        
      // Data is copied only into a slot that has no buffer yet.
      if(sounds[i]==null){
        sounds[i]=new byte[loadBuffer.length];
        System.arraycopy(loadBuffer,0,sounds[i],0,loadBuffer.length);
      }
        
      break;
      }
    }
    
    // Drops the shared load buffer and requests a collection to reclaim it.
    loadBuffer = null;
    System.gc();
  }
  
  
  public static void clearQueue(){
  }

  
  public static int getCurrentSound(){
    
    return currentSoundId;
  }
  
  
  /** Plays a sound. **/
  public static void play(int id){
    
    if(!enabled)
      return;

    // Stopping first keeps at most one Player alive.
    stopPlayer();

    int soundIndex = -1;
    
    for (int i = 0; i < 3; i++)
      if (id == soundIds[i])
        soundIndex = i;
    
    // find audio type to pass as a value to createPlayer
    
    if (soundIndex != -1) {
      
      byte contentType = sounds[soundIndex][0];
      
      String inputStreamType = null;
      
      // An unrecognized first byte leaves the type null.
      switch (contentType) {
        
        case 0x4D: inputStreamType = "audio/midi";   break;
        case 0x52: if (wavSupported) inputStreamType = "audio/x-wav";
                   else              inputStreamType = "audio/wav"; break;
        case 0x23: inputStreamType = "audio/amr";    break;
      }
      
      // Each stage has its own catch, so a failure in one stage still lets the later stages run.
      try { player = Manager.createPlayer(new ByteArrayInputStream(sounds[soundIndex]), inputStreamType); }
      catch (Exception e) {}

      try {
        player.realize();
        player.prefetch();

        Thread.sleep(200);
      }
      catch (Exception e) {}
      
      try {
        if (loopCount == -1)  player.setLoopCount(loopCount);
      }
      catch (Exception e) {}

      try {
        player.start();
        // The current id is recorded only if start returned normally.
        currentSoundId = id;
      }
      catch (Exception e) {}      
    }
  }
  
  
  private static void stopPlayer(){
    
    if(currentSoundId==-1 && player==null)
      return;
    
    try {
      if (player == null)
        return;
    
      // The stop, deallocate and close steps are guarded separately, so one failing step does not
      // skip the rest.
      try { player.stop(); }           catch (Exception e) {}
      try { player.deallocate(); }     catch (Exception e) {}
      try { player.close(); }          catch (Exception e) {} 
    }
    catch (Exception e) {}
    
    player = null;
    currentSoundId = -1;
  }
  
 
  /** Stops a sound. **/
  public static void stop(){
    
    // Does nothing when no id is recorded, even if a player object exists.
    if(currentSoundId==-1) return;
    
    stopPlayer();
  }

  
  public static void vibrate(int duration){
    
    Display.getDisplay(SDKMIDlet.instance).vibrate(duration);
  }
  
  
  public static void setEnabled(boolean flag) {
    
    enabled = flag;
    
    // Disabling also cuts off the sound that is playing now, and play then returns early.
    if (!enabled)
      stop();
  }
  
}
