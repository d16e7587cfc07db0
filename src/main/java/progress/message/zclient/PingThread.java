package progress.message.zclient;

import progress.message.client.EInterrupted;
import progress.message.client.ETimeout;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;

//a daemon thread that periodically pings broker using the first connection
class PingThread implements Runnable {

    private final ClientSender sender;
	boolean debugEnabled=false;
	volatile boolean running = true;
	Thread thread = null;
	
	//tells when the next ping is due and how long to wait for it
	PingIntervalGate pingTimer = null;

	PingThread(ClientSender sender, PingIntervalGate gate, String label) {
	    this.sender = sender;
		pingTimer = gate;
		thread = new Thread(this, label);
		thread.setDaemon(true);
		thread.start();
	}

	Thread getThread() { return thread; }

	public void run() {
		if(debugEnabled) System.out.println("starting the ping thread ...");
		// The first connection is fixed when the thread starts; if that slot is null the thread
		// exits before the ping state is ever set.
		ConnectionInfo cinfo = (ConnectionInfo)ClientSender.getConnectionList(sender).elementAt(0);
		if(cinfo == null) return;
		Connection primary = cinfo.getConnection();
		// Set here and cleared in the finally block on every exit from the loop below.
		ClientSender.getClientContext(sender).getClientListener().setPingState(true);
		//ping worker
		try {
		    long tracknum;
		    long timeToSleepInMilliseconds;
		    while(running) {
		    	//sanity check
		    	if(ClientSender.getConnectionList(sender).size() == 0) {
		    		return;
		    	}
		    	synchronized(pingTimer) {
					// The loop guards against spurious wakeups; whatever makes a ping due must
					// notify on pingTimer.
					while(!pingTimer.isPingDue()) {
			    		//blocks here until it's time for the next ping
				    	pingTimer.wait();
				    }
				   	timeToSleepInMilliseconds = pingTimer.getPingInterval();
		    	}
		    	
		    	//get tracking number for ping and create a response waiter
		        if(debugEnabled) System.out.println("pinging the broker");
		    	tracknum = primary.genPubTrackingNum();
		    	if(debugEnabled) System.out.println("ping tracking number is " + tracknum);
		    	Publication ping = new Publication(primary, null);
		        // The job is registered before the request goes out so that the response can find
		        // it.
		        primary.addJob(tracknum, ping);
		        
		        //build ping mgram
		        byte[] id = new byte[8];
		    	// The 8-byte request id carries the tracking number.
		    	ArrayUtil.writeLong(id, 0, tracknum);
		    	ClientSender.setPingFlag(sender, false);
		    	sender.send(
		    	  MgramFactory.getMgramFactory().buildPingRequest(
		    	    id,
		    	    0
		    	  )
		        );
		    	//and wait here for a response, or for a timeout
		    	
		        if(debugEnabled) System.out.println("waiting for ping response from the broker allow " + timeToSleepInMilliseconds + " ms");
		        final long startTimeMs = System.currentTimeMillis();
		        // Measured from send time, so with a 30000 ms interval and a reply after 2000 ms
		        // the thread sleeps the remaining 28000 ms.
		        final long endTimeMs = startTimeMs + timeToSleepInMilliseconds;
		        
		        try {
		            ping.joinMillis(timeToSleepInMilliseconds);
	        	    if(debugEnabled)System.out.println("received ping response from the broker");
                        } catch(ETimeout timeout) {
	        	    //stops pinging after a timeout unless the sender
	        	    //says to keep going
	        	    if(debugEnabled) System.out.println("ping request timed out after " + timeToSleepInMilliseconds + " milliseconds");
	        	    primary.removeJob(tracknum);
	        	    // Unless the sender asks to keep going, a timeout is reported once and the
	        	    // thread stops.
	        	    if(!ClientSender.keepPingingOnTimeout(sender)) {
	        	    	ClientSender.handlePingTimeout(sender);
	        	    	running = false;
	        	    	return;
	        	    }
	        	} catch(EInterrupted ei) {
	        	    // Drops the pending job and rethrows as InterruptedException, which ends the
	        	    // thread quietly.
	        	    primary.removeJob(tracknum);
		    	    throw new InterruptedException();
		    	} catch(Exception ee) {
		    	    primary.removeJob(tracknum);
		    	    if(debugEnabled) SessionConfig.logMessage(ee, SessionConfig.getLevelWarning());
		    	}
		        
		        //sleep out the rest of the interval that began when the ping was sent
		        long timeLeft = endTimeMs - System.currentTimeMillis();
		        if (timeLeft > 0) {
		          Thread.sleep(timeLeft);
		        }
		    }
		} catch (InterruptedException e) {
			//this can be ignored
			if(debugEnabled) SessionConfig.logMessage(e, SessionConfig.getLevelInfo());
		} finally {
		    ClientSender.getClientContext(sender).getClientListener().setPingState(false);
		}
	}

	//NOTE: if currently waiting, the thread must be interrupted,
	//otherwise it won't see the end notification until it wakes up
	void stop() {
	    running = false;
	    thread.interrupt();
	}
}
