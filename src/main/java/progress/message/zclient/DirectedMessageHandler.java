package progress.message.zclient;

import java.io.UTFDataFormatException;

import progress.message.client.EGeneralException;
import progress.message.util.ArrayUtil;
import progress.message.util.StringUtil;

/**
 * Receives directed messages and routes each one by the code in the third position of its match
 * vector.
 */
class DirectedMessageHandler extends MessageHandler implements IMessageHandler {

	TypedMessageHandler innerHandler = null;
	
	//scope it as default access
	DirectedMessageHandler() throws EGeneralException {
		this(false);
	}

	DirectedMessageHandler(boolean allowDirected) throws EGeneralException {
		super(null, false, allowDirected);

		//label to appear in flow-trace logging, e.g.
		setName("Directed msg handler");
		replaceHandler(this);
		setGuaranteed(true);
		
		//want the dispatchable to do the filtering here
		filterInternal(false);
		innerHandler = new TypedMessageHandler();
	}

    boolean isFilterable() {
        return false;
    }

	boolean acceptsEnvelope(final Envelope envelope) {
		return true;
	}

	public
	void handleMessage(Session session, Envelope envelope) {
        byte[] matchVector;
        // Format 1 is a UTF subject that is turned into a match vector, format 3 already is one,
        // and any other format is dropped.
        switch (envelope.getDestAddrFmt()) {
            case 1:
                try {
                    matchVector = ArrayUtil.IntToByte(SubjectUtil.computeMatchVector(
                              StringUtil.UTFToString(envelope.getDestAddr(), 0)));
                } catch(UTFDataFormatException udfe) {
                    if (SessionConfig.DEBUG) {
                        SessionConfig.logMessage(udfe,
                                                 SessionConfig.getLevelWarning());
                    }
                    return;
                }
                break;
                
            case 3:
                matchVector = envelope.getDestAddr();
                break;
                
            default:
                return;
        }

        //the message kind is the big-endian int at offset 10 of the match vector
		int kind = 0;
		try {
         	kind = 
             ((matchVector[10] & 0xff) << 24) |
             ((matchVector[11] & 0xff) << 16) |
             ((matchVector[12] & 0xff) << 8) |
             ((matchVector[13] & 0xff));
        } catch (IndexOutOfBoundsException e) {
            if (SessionConfig.DEBUG) {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
            return;
        }
		// Unknown keys are ignored.
		switch(kind) {
			case DirectedAddressUtil.TYPED: innerHandler.handleMessage(session, envelope); break;

			//messages for the connection's qop cache
			case DirectedAddressUtil.QOP_CACHE: {
				// If the session, its connection or the cache is null, the message is dropped.
				Connection con = session ==null?null:session.getConnection();
				ClientQopCache cache = con == null?null:con.getQopCache();
				 if (cache != null) {
					cache.handleMessage(session, envelope);
				 }
				}
				break;
			
			//strips the directed prefix from the address and subject,
			//then redispatches the message
			case DirectedAddressUtil.REDISPATCH:
			  try {
			    int segmentCount = SubjectUtil.convertVarFmtToMatchVector(
			                                envelope.getDestAddr(),
			                                0).length;
    	        // The first 28 bytes are the 2-byte count plus seven codes, matching the directed
    	        // address prefix; for example, a 42-byte vector leaves a 14-byte result holding 3
    	        // codes.
    	        int voff = 28;
    	        byte[] trimmed = new byte[matchVector.length-voff];
		      
		      System.arraycopy(
		                matchVector,
		                (voff+2),
		                trimmed,
		                2,
		                (trimmed.length-2));
		      // The new count is the number of 4-byte codes kept, written big-endian into the
		      // first two bytes.
		      int codeCount = ((trimmed.length-2)>>>2);
             trimmed[0] = (byte)(codeCount >>> 8);
             trimmed[1] = (byte)(codeCount);
		      
		      String subjectName = envelope.getMessage().getSubject();
		      int cursor = 0;
		      int dot = -1;
		      // Skips the first segmentCount-codeCount dot-separated segments; for example, with a
		      // difference of 2, "a.b.c.d" becomes "c.d". If the dots run out, the last segment is kept.
		      for (int j= 0; j<= (segmentCount-codeCount); j++) {
		        cursor = dot+1;
		        dot = subjectName.indexOf('.', cursor);
		        if (dot == -1) {
		          dot = subjectName.length();
		          break;
		        }
		      }
		      (envelope.getMessage()).setSubject(subjectName.substring(cursor, subjectName.length()));
		      ((session.getConnection()).getDispatcher()).redispatch(
		        envelope, trimmed, 3);
            } catch (IndexOutOfBoundsException e) {
                if (SessionConfig.DEBUG) {
                    SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                }
            }
        }
	}
}
