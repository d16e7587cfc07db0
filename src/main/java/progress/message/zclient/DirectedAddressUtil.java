package progress.message.zclient;

import progress.message.util.ArrayUtil;

/**
 * The address is 30 bytes: a short count of 7 followed by seven 4-byte codes at offsets 2, 6, 10,
 * 14, 18, 22 and 26.
 */
public class DirectedAddressUtil {

	/** the kinds of directed message, the code at offset 10 that DirectedMessageHandler routes by */
	public static final int TYPED = -1836570336;
	public static final int QOP_CACHE = -434361444;
	public static final int REDISPATCH = -54234532;

	static int isysSCode = 0;
	static int usersSCode = 0;
	static int brokerSCode = 0;
	static byte[] cachedAddress = null;
	static String emptySubject = "";
	static int emptySCode = SubjectUtil.computeSCode(emptySubject, 0, emptySubject.length());
	public static String BROKER_UID = "Broker";
	
	//builds a directed "$ISYS.USERS" address for the given client id and
	//tracking number, either into the passed-in array or, when that is
	//null, into a newly allocated one
	public static byte[] directedAddr(final long clientId,
										   int tracking,
										   byte[] addr) {
		// Recomputed on every call, overwriting the static fields.
		isysSCode = SubjectUtil.computeSCode("$ISYS", 0, "$ISYS".length());
		usersSCode = SubjectUtil.computeSCode("USERS", 0, "USERS".length());
		brokerSCode = SubjectUtil.computeSCode(BROKER_UID, 0, BROKER_UID.length());
		// A passed-in array must already hold the header and the fixed codes; only offsets 10 to
		// 25 are rewritten.
		if (addr == null) {
			addr = new byte[30];
			ArrayUtil.writeShort(addr, 0, (short)0x0007);
			ArrayUtil.writeInt(addr, 2, isysSCode);
			ArrayUtil.writeInt(addr, 6, usersSCode);
			ArrayUtil.writeInt(addr, 26, brokerSCode);
		}
		int uid = clientIdToUid(clientId);
		int appid = clientIdToAppid(clientId);
		ArrayUtil.writeInt(addr, 10, tracking);
		ArrayUtil.writeInt(addr, 14, uid);
		ArrayUtil.writeInt(addr, 18, appid);
		ArrayUtil.writeInt(addr, 22, emptySCode);
    	return addr;
    }
	
	//the uid is the low 32 bits of the client id
	public static int clientIdToUid(final long clientId) {
		// For example, 0x0000000500000009 gives uid 9 and app id 5.
		return (int)(clientId);
	}

	//the app id is the high 32 bits of the client id
	public static int clientIdToAppid(final long clientId) {
		return (int)(clientId >>> 32);
	}
	
}
