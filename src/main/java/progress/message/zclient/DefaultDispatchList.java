/*
 * Walks the sender's connection list as a dispatch sequence; adding and removing entries here do
 * nothing, so membership and size come from that list alone. startDispatch resets the scan and
 * returns the first non-null entry, then each getNextDispatchable call moves on, noting whether
 * the previous entry succeeded. At the list's end a new pass begins only if some entry succeeded
 * during the current pass, so the sequence ends with null after a pass with no success.
 */
package progress.message.zclient;

import progress.message.util.DebugState;

class DefaultDispatchList extends DebugObject implements ICDispatchList {
	private final ClientSender sender;
	private int scanIndex = 0, successCount = 0;
	private long loopCount = 0, cycleCount = 0;
	
	public final boolean addDispatchable(IDispatchable dispatchable) {
		return true;
	}
	
	public final int getSize() {
		return ClientSender.getConnectionList(sender).size();
	}
	
	public final void remove(IDispatchable dispatchable) {
	}
	
	public final void removeAll() {
	}
	
	public final IDispatchable startDispatch() {
	        IDispatchable dispatchable = restartScan();
	        
	        if (debugEnabled) { countCycle(); }
	        return dispatchable;
	}
	
	private IDispatchable restartScan() {
		scanIndex = 0;
		successCount = 0;
		if (debugEnabled) { countLoop(); }
		return scanNext();
	}
	
	//returns the next non-null entry of the sender's list, or null at the end
	private IDispatchable scanNext() {
		IDispatchable dispatchable = null;
		// The size is read again on each step, so the loop follows the list as it changes; with
		// [null, A, null] the first call returns A and leaves scanIndex at 2, and the next call
		// returns null.
		while(scanIndex < ClientSender.getConnectionList(sender).size()) {
			dispatchable = (IDispatchable) ClientSender.getConnectionList(sender).elementAt(scanIndex);
			scanIndex++;
			if(dispatchable != null) break;
		
		}
		return dispatchable;
	}

	//continues the scan; once the end is reached, starts over if any
	//entry succeeded during this pass
	public final IDispatchable getNextDispatchable(IDispatchable current, boolean success) {
		IDispatchable dispatchable = null;
		if(success) {
		    // Counts successes since the last restart.
		    successCount++;
		}
		dispatchable = scanNext();
		// restartScan clears successCount, so each new pass needs a fresh success before it can
		// earn another one.
		if(dispatchable==null  &&  successCount > 0) {
		    dispatchable = restartScan();
		}
		return dispatchable;
	}
	
	public DefaultDispatchList(ClientSender sender) {
	    this(sender, null);
	}
    
	public DefaultDispatchList(ClientSender sender, String name) {
		super((DebugState.GLOBAL_DEBUG_ON ?
		        "CDefaultDispatchList " + name :
		        null));
		this.sender = sender;
		if (debugEnabled && name == null) {
			debugName("CDefaultDispatchList " + hashCode());
		}
		if (debugEnabled) { debug("Constructed"); }
	}
	
	final void setDispatchName(String label) {
	    debugName("CDefaultDispatchList " + label);
	}
	
	private void countCycle() {
	    cycleCount++;
	    reportCycles();
	}
	
	private void countLoop() {
	    loopCount++;
	    reportCycles();
	}
	
	//logs and resets the counters every 100000 cycles
	private void reportCycles() {
	    final long CYCLES_PER_REPORT = 100000L;
	    if (cycleCount == CYCLES_PER_REPORT) {
	        debug("Num cycles= " + cycleCount + "; numloops= " + loopCount);
	        cycleCount = 0;
	        loopCount = 0;
	    }
	}
}
