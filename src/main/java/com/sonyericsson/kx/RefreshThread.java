package com.sonyericsson.kx;

import unnamed.KxUpgrader;

/**
 * Polls about every few milliseconds; it drives repaints, the idle lock, standby countdowns and
 * network refresh triggers from one loop, and starts itself from the constructor.
 */
public final class RefreshThread extends Thread {
  private boolean running  = true;

  private KxHSMIDlet midlet;
  private long       lastTriggerTime  = 0;

  public RefreshThread(KxHSMIDlet midlet) {
    this.midlet = midlet;
    this.running = true;

    
    start();
  }

  public final void run(){
    running = true;
    lastTriggerTime  = 0;
    
    long lastPaintTime = 0;
    long deltaTime=0;
    long now;


    while (running) {
      
      now = System.currentTimeMillis();
      
      //check if we need to do repaint
      if((deltaTime= Math.abs(now-lastPaintTime)) >= 30) {
          lastPaintTime = now;

          //repaint the canvas
          try {
            if (!midlet.exitPending){
                midlet.mainCanvas.repaint();
                midlet.mainCanvas.serviceRepaints();
            }    
          }
          catch (Exception ex) {
            System.out.println("Error in paint:" + ex.toString());
          }  
      } else {
          //not enough time passed 
          try {
            // Sleeps only when more than 10 ms have passed, so near the deadline the loop spins to
            // hit the 30 ms mark.
            if(deltaTime>10) Thread.sleep(5);
          } catch (Exception ex1) {
          }  
      }     
      //----------------------------------------------------------------------------
      
      //----------------------------------------------------------------------------
      try {
          
        //----------------------------------------------------------------------------    
        //lock after 25 seconds without activity
        if( !midlet.exitPending && !midlet.standby ) {
          // Locks once 25000 ms pass without activity; abs guards against clock changes.
          if ( Math.abs(System.currentTimeMillis() - midlet.lastKeyTime) > 25000L ) {
            
              //lock
              midlet.standby = true;              
              midlet.display.setCurrent(midlet.mainCanvas);
              midlet.updateSoftKeys(midlet.standby);
          }
        }
        
        //----------------------------------------------------------------------------
        //if paused do not do network thread triggers 
        if(midlet.exitPending){
            // While paused, activity is refreshed so the idle lock cannot fire right after resume.
            midlet.lastKeyTime = System.currentTimeMillis();
            
            //check if we have left standbyMode
            if(midlet.standbyTimer>0){
                midlet.standbyTimer--;
                System.out.print("");
                // The handler fires when the counter reaches 1, not 0, so it runs once and the
                // counter then stays at 1.
                if(midlet.standbyTimer==1) midlet.homescreen.leaveStandby();
            }
        }
        //if not paused, then do network thread triggers
        else {
            //check if we have entered standbyMode
            if(midlet.standbyTimer>0){
                midlet.lastKeyTime = System.currentTimeMillis();
                midlet.standbyTimer--;

                System.out.print("");
                // Same countdown as the paused branch, but enterStandby is called; activity is
                // refreshed each tick while counting.
                if(midlet.standbyTimer==1) midlet.homescreen.enterStandby();
            }
        }
        
        //----------------------------------------------------------------------------
        
                
        //----------------------------------------------------------------------------
        //check if we need to do network update        
        synchronized(midlet.itemList){
            //skip when the interval is 0, unless no update has been done yet
            long interval = midlet.loginConfig.refreshInterval;
            // Converts seconds to milliseconds; e.g. interval 60 gives 60000. A zero interval only
            // refreshes while the timestamp is still 0.
            long refreshInterval = Math.abs(interval * 1000L);
            if ( refreshInterval != 0 || midlet.itemList.timestamp == 0 ) {
              long updateDelta = System.currentTimeMillis()-midlet.itemList.timestamp;

              //update the state
              if ( (midlet.appStatus  == 2 || midlet.appStatus  == 1)  && updateDelta > refreshInterval && midlet.networkEnabled) {
                
                
                //check if we can trigger a new update

                //trigger when never updated, or when the last trigger is older than 2 seconds    
                if ( (midlet.itemList.timestamp == 0 || (Math.abs(lastTriggerTime -System.currentTimeMillis()) > 2000L && (midlet.networkThread!= null && midlet.networkEnabled && midlet.itemList.timestamp != 1L && KxUpgrader.isKxStarted(true)  ))) ) {
                    System.out.println("Manually set Timestamp trigger:" + midlet.itemList.timestamp + "    Interval:" + refreshInterval);
                    // Timestamp 1 marks a refresh in flight; the trigger check rejects 1, so no
                    // second request starts until the list sets a real timestamp.
                    midlet.itemList.timestamp = 1L;
                    lastTriggerTime = System.currentTimeMillis();
                    
                    
                    //make sure that networkthread is in the idle-waiting mode 
                    while(running){
                        if (midlet.networkThread.active) break;
                        try{ Thread.sleep(30); } catch (Exception ex){}; //sleep for 30ms   
                    }
                    
                    //request the update
                    if (running ) {                      
                       midlet.networkThread.requestRefresh(midlet.sessionConfig.name, midlet.sessionConfig.description, midlet.itemList, midlet.imageCache, midlet.userData);
                    }
                       
                //end of if not timestamp check
                }
                
              //end of if listfull or empty
              }
            //end of if refreshinterval check
            }
        //end of synchronized(itemlist)      
        }  
        
     }
      //----------------------------------------------------------------------------
      catch ( Exception ex) {
        
        System.out.println("Timer thread exception:" + ex.toString());
      }
  //end of "while(running)"  
  }
}

}
