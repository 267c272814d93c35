/*
 * Runs at top priority and wakes about every 500 ms while SDKMIDlet.isRunning holds. When more
 * than 2000 ms pass between beats, it adds the gap to totalStalled, pauses the midlet, waits 200
 * ms and resumes it.
 */
package com.ea.sdk;

public final class WatchdogThread
  extends Thread {
  
  
  // ***** fields *****
  
  
  private static long totalStalled = 0;
  
  private long lastBeat = System.currentTimeMillis();

  private SDKMIDlet midlet;
  
  
  // *****  constructor *****
  
  
  public WatchdogThread(SDKMIDlet midlet) {
    
    this.midlet = midlet;
  }
  
  
  // ***** run *****
  
  
  public final void run() {
    
    // raise priority to top
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    
    while (SDKMIDlet.isRunning()) {
      
      // A gap this long means this thread was not scheduled for over two seconds.
      if (System.currentTimeMillis() - lastBeat > 2000) { 
    
        totalStalled += (System.currentTimeMillis() - lastBeat);
        
        midlet.pause();
          
        try {
          Thread.sleep(200); 
        }
        catch (Exception e) {}
        
        // resume app
        midlet.resume();
      }
      
      lastBeat = System.currentTimeMillis();

      try {
        Thread.sleep(500);
      }
      catch (Exception e) {}
    }
  }
  
  
}
