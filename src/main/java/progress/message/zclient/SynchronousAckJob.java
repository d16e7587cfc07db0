/*
 * Holds a received ack mgram and a resolver, and turns the job's final status into an exception
 * after a wait. resolve hands the job to the resolver, and the join variants wait through Job and
 * then call throwForStatus, which returns normally only for status 0.
 */
package progress.message.zclient;

import progress.message.client.EConnectionNotResumable;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.msg.IMgram;

final class SynchronousAckJob extends Job {
	IMgram ack = null;
	IJobResolver resolver = null;
	
	SynchronousAckJob(IMgram ack, IJobResolver resolver) {
		super();
		   debugName("SynchronousAck");
		   this.ack = ack;
		   this.resolver = resolver;
		   // Starts at 1; if a join returns with status still 1, throwForStatus reaches its
		   // default case and throws ENetworkFailure.
		   status = 1;
	}
	
	public void resolve() {
        // With no resolver, resolving does nothing.
        if (resolver != null) {
		    if (debugEnabled) { debug( "Resolving job: " + this); }
		    resolver.resolveJob(this);
        }
	}
	
	public IMgram getAck() { return ack; }
	
	//do as much checking of status as is possible after join() returns
	public synchronized void join() throws EInterrupted, ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException {
        super.join();
        throwForStatus();
    }
	
	//again do as much checking as is possible
	public void join(int seconds) throws ETimeout, EInterrupted, ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException {
        // Seconds become milliseconds, so join(5) waits up to 5000 ms, and the status check
        // happens inside joinMillis.
        joinMillis( seconds * 1000 );
    }
	
	//again, as for the other publicly-accessible methods
	public synchronized void joinMillis(long millis) throws ETimeout, EInterrupted, ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure, EGeneralException {
        super.joinMillis( millis );
        throwForStatus();
    }
    
    //maps the job status to the matching exception; 0 means success
    private void throwForStatus() throws ENotConnected, EIntegrityCompromised,
                                        ENetworkFailure, ETransactionFailure, EConnectionNotResumable
    {
        // Negative codes map to specific failures, for example -12 to ETransactionFailure with
        // code 168 and -11 to a broker rollback; any unlisted value, positive or negative, throws
        // ENetworkFailure carrying the status in its message.
        switch (status) {
	        case -39:
	        	throw new EConnectionNotResumable(
	        			prAccessor.getString("CONNECTION_UNRESUMABLE"), null);
	        	
	        case -17:
	                throw new EConnectionClosing();
	                
	        case -13:
	            throw new ETransactionFailure(169, SessionConfig.ERRMSG_TXN_SEQ_ERR);
	            
	        case -12:
	                throw new ETransactionFailure(168, SessionConfig.ERRMSG_TXN_ACC_VIOL);
	                
	        case -11:
	                throw new ETransactionRollbackByBroker("");
	                
	        case -5:
	                throw new ENotConnected();
	                
	        case -3:
	                throw new EIntegrityCompromised();
	                
	        case 0:
	                return;
	                
	        default:
	                throw new ENetworkFailure(166, SessionConfig.UNKNOWN_CODE + ": " + status);
        }
    }
	
	//no-ops for this job type
	public void suspend() { }
	public void start() { }
	public void cancel() { }

    //helpful info for debugging
    public String toString() {
        // The tracking number is read from the ack's handle only when an ack is present; otherwise
        // the text shows null.
        return "SynchronousAck - tracking: " + ((ack != null) ? ack.getAckHandle().getTrackingNumber() + "" : "null") + " -- status: " + status;
    }
}
