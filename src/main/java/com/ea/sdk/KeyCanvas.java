/*
 * Records key presses and releases from the platform callbacks into a 16-slot ring buffer, then
 * replays them to a BattleScreen when processEvents runs, as bitmask actions with times measured
 * from SDKMIDlet.startTime. start creates the BattleScreen once, and processEvents dereferences
 * it, so start must run first. Painting goes to the game unless it is missing or the midlet is
 * paused, and visibility changes pause or resume the midlet.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.BattleScreen;

public final class KeyCanvas
        extends Canvas {


    // ***** fields *****
    
    
    BattleScreen game;
    
    private boolean initialized = false;

    /**
     * Parallel arrays indexed by slot: keyTypes holds 1 for press and 2 for release, keyCodes the
     * raw code, keyTimes the relative time.
     */
    private int[] keyTypes = new int[16];

    private int[] keyCodes = new int[16];

    private long[] keyTimes = new long[16];

    /**
     * queueHead is the next slot to write and queueTail the oldest unread slot; they are equal
     * only when the queue is empty.
     */
    private int queueHead = 0;

    private int queueTail = 0;

    
    
    // ***** constructors *****
    
    
    public KeyCanvas() {
        
        System.currentTimeMillis();
    }
    
    

    // ***** keys: events *****


    final void processEvents() {

        while (hasPending()) {

            int type = queueTail == queueHead ? 0 : keyTypes[queueTail];

            // nextAction reads the tail slot without consuming it, so the time read next comes
            // from the same event.
            if (type == 1){
                game.handleKeyEvent(nextAction(), 
                        queueTail == queueHead ? 0L : keyTimes[queueTail]);
            }

            if (type == 2){
                game.releaseKeys(nextAction());
            }

            // Every event is consumed here, including types other than 1 and 2, which are dropped
            // without dispatch.
            advanceQueue();
        }
    }
    
    
    /**
     * Discards all pending events without reporting them to the game.
     */
    final void drainEvents() {
        
        while (hasPending()) {
            
            advanceQueue();
        }
    }
    
    

    // ***** display *****


    protected final void paint( Graphics g ) {
        
        if (game == null)
            return;
        
        // nothing to paint while paused
        if (SDKMIDlet.instance.paused == true)
          return;
  
        // Exceptions from paintScreen are caught so they do not leave paint.
        try {
            game.paintScreen(g);
        }
        catch(Exception e) {
            e.getClass().toString();
        }
    }
    
    
    final void start() {

        if (initialized == true)
            return;
        
        initialized = true;
        
        game = new BattleScreen();
        
        // Full-screen mode is set only on the first call to start.
        setFullScreenMode(true);
    }
    
    
    
    // ***** events *****
    
    
    
    protected final void hideNotify() { 
        
        // Sound is stopped before the midlet pauses.
        SoundManager.stop();
    
        SDKMIDlet.instance.pause();
    }
    
    
    protected final void showNotify() {
        
        SDKMIDlet.instance.resume();
    }
    
    
    
    // ***** drawing *****
    

    public final int getWidth() {

        // The reported size is fixed at 240 by 320, whatever the real canvas size is.
        return 240;
    }


    public final int getHeight() {

        return 320;
    }

    // ***** keys: input *****
    


    protected final void keyPressed( int keyCode ) {

        enqueueKey(1, keyCode, 
                System.currentTimeMillis() - SDKMIDlet.instance.startTime);
    }


    protected final void keyReleased( int keyCode ) {
        
        enqueueKey(2, keyCode, 
                System.currentTimeMillis() - SDKMIDlet.instance.startTime);
    }


    private void enqueueKey(int type, int keyCode, long time) {

        // add the event to the queue
        int index = queueHead++;
        if (queueHead == 16)
            queueHead = 0;

        // if the queue overflowed, then dump the event at the tail
        if (queueHead == queueTail) {
            // The head has caught up with the tail, so the oldest event is lost. After 15 queued
            // events head is 15 and tail 0. A 16th event writes slot 15, wraps head to 0 and
            // pushes tail to 1, so at most 15 events are ever pending.
            queueTail++;
            if (queueTail == 16)
                queueTail = 0;
        }

        // store the key event data
        keyTypes[index] = type;
        keyCodes[index] = keyCode;
        keyTimes[index] = time;
    }
    
    
    private int nextAction() {
        
        // no key events to report
        if (queueTail == queueHead)
            return 0;

        // event types 3 and 4 carry their own code
        if ((keyTypes[queueTail] == 3) || (keyTypes[queueTail] == 4))
            return keyCodes[queueTail];

        switch (keyCodes[queueTail]) {
        
            // Codes 1 to 7 and their negatives map to single bits 1, 2, 4 and so on up to 64.
            case 1: case -1: 
                return 1;

            case 2: case -2: 
                return 2;
                
            case 3: case -3: 
                return 4;
                
            case 4: case -4: 
                return 8;

            case 5: case -5: 
                return 16;
                
            case 6: case -6: 
                return 32;
                
            case 7: case -7: 
                return 64;
               
            // get numeric keys
            
            case '0':  case '1': case '2': case '3': case '4':   
            case '5':  case '6': case '7': case '8': case '9': 
                // Digits take bits 7 to 16. For example, '3' (51) gives 51 - 48 + 7 = 10, which is
                // 1024.
                return 1 << (keyCodes[queueTail] - '0' + 7);
                
            // These two keys take bits 17 and 18, above the digits.
            case '*': return 131072;
                
            case '#': return 262144;
        }

        // not a valid key
        return 0;
    }


    private void advanceQueue() {
        
        queueTail++;
        if (queueTail == 16)
            queueTail = 0;
    }


    private boolean hasPending() {

        return queueHead != queueTail;
    }
}
