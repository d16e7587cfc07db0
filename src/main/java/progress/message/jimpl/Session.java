package progress.message.jimpl;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.TransactionRolledBackException;

import org.w3c.dom.Document;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EChannelTransactionFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EDefaultHandlerNotSet;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EInvalidUserId;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.prAccessor;
import progress.message.jclient.ChannelActiveException;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.XMLMessage;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EConnectionClosing;
import progress.message.zclient.EFlowControlException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

/**
 * This is the core class used for interacting with brokers. It
 * encapsulates connections and threads, and has an embedded ZSession
 * which does much of the core work for it.
 *
 */
public class Session extends DebugObject implements progress.message.jclient.Session {
   /** Name of the XMessage factory implementation */
   private static final String xMessageFactoryClassName = "progress.message.jimpl.xmessage.XMessageFactory";

   /**
    * Reference to the user-visible, jms-level connection.
   */
  Connection jconnection = null;

  /**
   * Each session maintains its own protocol-level connection. From
   * the perspective of the broker, each session looks like a
   * distinct application.
   */
  progress.message.zclient.Connection zConnection = null;

  MessageHandler messageHandler = null; /* the SessionMessageHandler's handler */

  /** The handler on which events are fired up to jms layer. */
  private IMessageHandler handler = null;

  /**
   * Current delivery mode: NONE, SYNCHRONOUS, ASYNCHRONOUS or
   * MESSAGELISTENER (listener set on the session itself).
   */
  int deliveryMode = NONE;

  /** The current delivery thread (if any) */
  DeliveryThread deliveryThread = null;

  /** List of consumers registered at this session. */
  Vector consumers = new Vector();

  /** List of producers registered at this session. */
  Vector producers = new Vector();

  /** List of browsers registered at this session. */
  Vector browsers = new Vector();

  /**
   * List of durable subscribers registered at this session.
   * Keys are application ids.
   */
  Hashtable durableSubscribers = new Hashtable();

  /**
   * Flags if the delivery is running. The array also serves as the
   * lock for starting and stopping delivery.
   */
  boolean[] deliveryRunning = new boolean[] { false };

  /** JMS level ClientID for the connection. */
  String clientId;

  /**
   * 0-based enum values for accepted acknowledge modes.
   * They correspond to the official JMS constants, but don't need to.
   */
  final static int NOT_SET = 0;
  final static int AUTO_ACKNOWLEDGE = 1;
  final static int CLIENT_ACKNOWLEDGE = 2;
  final static int DUPS_OK_ACKNOWLEDGE = 3;

  /** Values of <code>deliveryMode</code>. */
  final static int NONE = 0;
  final static int SYNCHRONOUS = 1;
  final static int ASYNCHRONOUS = 2;
  final static int MESSAGELISTENER = 3;

  /** Acknowledge mode for received messages. */
  int acknowledgeMode;

  /*
   * Acknowledge mode that is used when a JMS Session is enlisted in a
   * JTA transaction.
   */
  int originalAcknowledgeMode;

  /** Flags if the session runs in transacted mode. */
  boolean transacted;

  /*
   * Boolean used when a JMS Session is enlisted in a
   * JTA transaction.
   */
  boolean originallyTransacted;
  
  /**
   * Flags that a transaction was timed out by the broker.
   */
  protected boolean txnTimedOut = false;

  /**
   * The currently active {@link progress.message.zclient.Session}.
   */
  protected progress.message.zclient.Session zSession = null;

  /**
   * Cached default delivery mode. If true all created producers will
   * have a default delivery mode of persistent.
   */
  private boolean defaultToPersistentDelivery = false;

  /**
   * Keeps track of the journaled messages that have been received
   * but the new messages available flag has not been cleared. This
   * counter is incremented and decremented as messages are received
   * and handled by the delivery thread. It is not intended to keep
   * a complete tally of the number of messages received by this
   * session.
   */
  int receivedCount = 0;

  /**
   * This session is in the process of being closed.
   */
  protected boolean closing = false;

  /**
   * Flags that a pending stop request was made, causing the delivery thread to
   * prepare for termination.
   */
  protected boolean stopRequested = false;

  /**
   * Object used during synchronization of message delivery.
   */
  private Object deliveryLock = new Object();

  /**
   * Keeps track of all the Message objects that are received
   * but have not yet been acknowledged.
   */
  private UnacknowledgedMessagesQueue unacknowledgedMessages = new UnacknowledgedMessagesQueue();

  /*
   * Unacknowledged messages backup.
   */
  private UnacknowledgedMessagesQueue unacknowledgedMessagesBackup =
    unacknowledgedMessages;

  /** A zSession used for localy transacted session. */
  private progress.message.zclient.Session defaultZSession = null;

  /** Flags if this session is associated to a remote XA transaction. */
  private boolean associatedToXA = false;

  /**
   * List of {@link EventHandler EventHandlers} registered with this session.
   */
  private Vector eventHandlers = null;

  /** Flags if this session was created for an XA session. */
  private boolean fromXASession = false;

  /** Flags that the last received message was not moved to the XA queue. */
  private boolean lastMessageUnacked = false;


  /**
   * The object that is locked prior to closing any
   * consumer or producer. Ensures that a currently executing
   * message delivery prevents an asynchronous close operation
   * from proceeding.
   */
  protected Object closeLock = new Object ();

  /**
   * Transient flag that indicates if a message is currently being
   * delivered. While this flag is true and a Message listener
   * is being invoked, either stopDelivery or close must not be
   * processed.
   */
  private boolean deliveringMessage = false;

  /**
   * The Message object currently being processed.
   */
  Message currentMessage = null;

  /**
   * Holder for the message that awaits acknowledgement.
   */
  private PendingAckHolder ackQueue = new PendingAckHolder(this);

  /**
   * Currently registered message listener.
   */
  MessageListener messageListener = null;

  /** Reference to the <code>ServerSession</code> we are attached to
      under the Application Server model. */
  ServerSession serverSession = null;

  /**
   * Callback interface invoked immediately before a message is
   * delivered to a handler/listener.
   */
  IBeforeDeliveryListener beforeDeliveryListener = null;

  /**
   * Callback interface invoked immediately after a message has been
   * delivered to a handler/listener.
   */
  IAfterDeliveryListener afterDeliveryListener = null;

  /**
   * Option to use internal thread for connection consumer delivery.
   */
  boolean useInternalThreadForCCDelivery = false;

  /**
   * Callback interface invoked immediately before a server session
   * is released back to the pool.
   */
  IServerSessionReleaseListener serverSessionReleaseListener = null;

  /**
   * Reference to the <code>ConnectionConsumer</code> that this
   * Session object is managing.
   */
  IConnectionConsumer connectionConsumer = null;

  /**
   * Keep track of the CC so after message is released still have reference to the
   * message that was delivered.
   */
  IConnectionConsumer lastConnectionConsumer = null;

  /**
   * Thread currently delivering a message for a connection consumer.
   */
  Thread deliveringThread = null;

  /**
   * Flag stating that the delivery thread has exited. Checked while
   * waiting for the delivery thread to stop.
   */
  private boolean threadExited = false;

  /**
   * Flag stating that the session is being stopped in order to close.
   */
  protected boolean stoppingForClose = false;

  /** Holds the batch size. */
  private int txnBatchSize = 0;

  /**
   * Pending transacted sends, keyed by destination and created on first use. batchedBytes sums raw
   * body lengths and batchedCount counts messages since the last flush.
   */
  private HashMap batchedEnvelopes;
  private int batchedBytes   = 0;
  private int batchedCount   = 0;

  private boolean ackBatchingEnabled = true;

  /** Holds async message acknowledger. */
  private SessionAcknowledgeProcessor acknowledgeProcessor = null;
  private SessionDeliveryHelper deliveryHelper = null;
  private boolean durableMessageOrder = false;
  private boolean durableMessageOrderSet = false;

  /**
   * This is read from SessionConfig once, when the class is loaded.
   */
  private static String temporaryTopicPrefix =
        SessionConfig.getDirectedSubjectPrefix("TemporaryTopics");

  /**
   * Flow-to-disk mode of this session; values above 2 are ignored.
   */
  private int flowToDisk = 0;

  /**
   * Defines if ack is sent at the time, when ack is received from delivery thread,
   * or it is deferred to enlistment or end of xa transaction
   */
  private boolean deferredAckInXATxn = false;

  /**
   * Defines if session should be enforced as locally transacted on XA enlistment
   */
  private boolean enforceLocallyTransacted = false;

  public Session(Connection connection,
                 boolean transacted,
                 int acknowledgeMode) throws JMSException {
    super((DebugState.GLOBAL_DEBUG_ON ? "jimpl.Session" : null));

    if (transacted) {
      connection.checkPersistence("Transacted Session");
    }

    this.transacted = transacted;

    this.acknowledgeMode = acknowledgeMode;

    jconnection = connection;

    defaultToPersistentDelivery = connection.isDefaultToPersistentDelivery();

    this.clientId = jconnection.getClientID();

    // A transacted session ignores the requested ack mode and uses AUTO_ACKNOWLEDGE with the
    // connection's default batch size.
    if (this.transacted) {
      this.acknowledgeMode = AUTO_ACKNOWLEDGE;
      setTxnBatchSize(jconnection.getDefaultTxnBatchSize());
    } else {
      // Only 1, 2, 3 and 1004 are accepted. NOT_SET and any other value is rejected.
      switch (acknowledgeMode) {
        case AUTO_ACKNOWLEDGE:
        case CLIENT_ACKNOWLEDGE:
        case DUPS_OK_ACKNOWLEDGE:
        case 1004:
          break;
        default:
        /* not an acceptable acknowledgment mode. */
        throw JMSExceptionUtil.createJMSException(
           prAccessor.getString("INVALID_ACKMODE"), null);
      }
    }
    
    setFlowToDisk(jconnection.getFlowToDisk()); //use global flowtodisk
            
    // These are saved so that dissociateToXAtxn can restore them after an XA association has
    // changed them.
    originalAcknowledgeMode = this.acknowledgeMode;
    originallyTransacted = this.transacted;

    try {
      handler = new SessionMessageHandler(this, null);

      if (!transacted)
      {
        messageHandler = new MessageHandler(handler, true, true);
      }
      else
      {
        messageHandler = new MessageHandler(handler, true, false);
      }

      messageHandler.setName("Session default handler");
      messageHandler.setGuaranteed(true);

      zConnection =
        jconnection.getZConnectionFactory().createZConnection("$SESSION$",
                                                      null,
                                                      messageHandler,
                                                      true);

      // mapAckMode gets the requested mode, not the field. For a transacted session the result
      // does not depend on it.
      zConnection.setAckMode(mapAckMode(acknowledgeMode, transacted));

      /* remember that this Connection needs to be closed */
      jconnection.addZConnection(zConnection);

      zConnection.connect(jconnection.mainZConnection, jconnection.mainZConnection.getClientId ());

      zSession = messageHandler.getSession();
      defaultZSession = zSession;
      connection.addSession(this);

      // If the connection is not started yet, delivery starts later through the connection's
      // start.
      if (jconnection.isStarted())
        start();

      // A transacted session opens its first transaction right away.
      if (transacted)
        zSession.beginWork();

      return;
    } catch (EUnusableConnection e) {

      // Every failure below cleans up the partly built zConnection before rethrowing as a
      // JMSException.
      if (zConnection != null)
        zConnection.cleanUp();

      throw JMSExceptionUtil.createJMSException(e);

    } catch (EParameterIsNull e) {

      if (zConnection != null)
        zConnection.cleanUp();

      throw JMSExceptionUtil.createJMSException(e);

    } catch (EAlreadyConnected e) {

      if (zConnection != null)
        zConnection.cleanUp();

      throw JMSExceptionUtil.createJMSException(e);

    } catch (EAnonymousConnectionDisallowed e) {

      if (zConnection != null)
        zConnection.cleanUp();

      throw JMSExceptionUtil.createJMSException(e);

    }  catch (EConnectionLimitExceeded e) {

      if (zConnection != null)
        zConnection.cleanUp();

      // Connection-limit failures carry error code -26.
      throw JMSExceptionUtil.createJMSException(e.getMessage(), "-26", e);

    } catch (EUserAlreadyConnected e) {

      if (zConnection != null)
        zConnection.cleanUp();

      throw JMSExceptionUtil.createJMSException(e);

    } catch (ESecurityPolicyViolation e) {

      if (zConnection != null)
        zConnection.cleanUp();

      throw JMSExceptionUtil.createJMSException(e);

    } catch (ENoSubscribersFound e) {

      if (zConnection != null)
        zConnection.cleanUp();

      throw JMSExceptionUtil.createJMSException(e);

    } catch (ENetworkFailure e) {

      if (zConnection != null)
        zConnection.cleanUp();

      throw JMSExceptionUtil.createJMSException(e);

    } catch (EGeneralException egen) {
      if (zConnection != null)
        zConnection.cleanUp();
      throw JMSExceptionUtil.createJMSException(egen);
    }
  }

  /**
   * Maps a JMS acknowledge mode to the zclient acknowledge mode.
   */
  static short mapAckMode(int ackMode, boolean transacted)
  {
    // The switch uses the javax.jms constants, which have the same values as AUTO_ACKNOWLEDGE to
    // DUPS_OK_ACKNOWLEDGE above (1, 2, 3). Example: CLIENT_ACKNOWLEDGE without a transaction gives
    // 4, any mode with a transaction gives 6, and unknown modes give 0.
    if (transacted)
    {
      return 6;
    }
    else
    {
      switch (ackMode)
      {
        case javax.jms.Session.AUTO_ACKNOWLEDGE:
          return 2;
        case javax.jms.Session.CLIENT_ACKNOWLEDGE:
          return 4;
        case 1004:
          return 5;
        case javax.jms.Session.DUPS_OK_ACKNOWLEDGE:
          return 3;
        default:
          return 0;
      }
    }
  }
  
  public short getZAckMode ()
  {
    return zConnection.getAckMode ();
  }

  /**
   * Set callback to use immediately before a message is delivered.
   */
  public void setBeforeDeliveryListener(IBeforeDeliveryListener listener) {
    beforeDeliveryListener = listener;
  }

  /**
   * Get callback to use immediately before a message is delivered.
   */
  public IBeforeDeliveryListener getBeforeDeliveryListener() {
    return beforeDeliveryListener;
  }

  /**
   * Set callback to use immediately after a message has been delivered.
   */
  public void setAfterDeliveryListener(IAfterDeliveryListener listener) {
    afterDeliveryListener = listener;
  }

  /**
   * Get callback to use immediately after a message has been delivered.
   */
  public IAfterDeliveryListener getAfterDeliveryListener() {
    return afterDeliveryListener;
  }

  /**
   * Set callback to use immediately before a ServerSession is released.
   */
  public void setServerSessionReleaseListener(IServerSessionReleaseListener listener) {
    serverSessionReleaseListener = listener;
  }

  /**
   * Get callback to use immediately before a ServerSession is released.
   */
  public IServerSessionReleaseListener getServerSessionReleaseListener() {
    return serverSessionReleaseListener;
  }

  /**
   * Specify whether to use an internal delivery thread for connection consumer
   * processing.
   */
  public void setUseInternalThreadForCCDelivery(boolean useInternalThread) {
    useInternalThreadForCCDelivery = useInternalThread;
  }

  /**
   * Get the flag indicating whether to use an internal thread
   * for delivering messages received using a connection consumer.
   */
  public boolean getUseInternalThreadForCCDelivery() {
    return useInternalThreadForCCDelivery;
  }

  // For creating corresponding sessions for the xa feature
  protected Session(Connection connection,
                    boolean transacted,
                    int acknowledgeMode, boolean fromXA)
  throws JMSException {
    this(connection, transacted, acknowledgeMode);
    fromXASession = fromXA;
  }

  /**
   * Sets the given flag as 'fromXASession' flag.
   */
  public void setFromXASession(boolean fromXA) {
    fromXASession = fromXA;
  }

  /**
   * Checks if this session was created for an XA session.
   */
  boolean isFromXASession() {
    return fromXASession;
  }

  public javax.jms.BytesMessage createBytesMessage() throws JMSException {

    if (isClosing())
      throw createClosedException();

    return new BytesMessage();
  }

  public javax.jms.MapMessage createMapMessage() throws JMSException {

    if (isClosing())
      throw createClosedException();

    return new MapMessage();
  }

  public javax.jms.Message createMessage() throws JMSException {

    if (isClosing())
      throw createClosedException();

    return new Message();
  }

  public javax.jms.ObjectMessage createObjectMessage() throws JMSException {

    if (isClosing())
      throw createClosedException();

    return new ObjectMessage();
  }

  public javax.jms.ObjectMessage createObjectMessage (Serializable payload)
       throws JMSException
  {
    if (isClosing())
      throw createClosedException();

    ObjectMessage msg = new ObjectMessage();
    msg.setObject (payload);
    return msg;
  }

  public javax.jms.StreamMessage createStreamMessage() throws JMSException {

    if (isClosing())
      throw createClosedException();

    return new StreamMessage();
  }

  public javax.jms.TextMessage createTextMessage() throws JMSException {

    if (isClosing())
      throw createClosedException();

    return new TextMessage();
  }

  public javax.jms.TextMessage createTextMessage(String text) throws JMSException {

    if (isClosing())
      throw createClosedException();

    TextMessage msg = new TextMessage();

    msg.setText(text);

    return msg;
  }

  public XMLMessage createXMLMessage() throws JMSException {
    IXMessageFactory msgFactory = null;

    // The factory is loaded by reflection on every call. Any loading or instantiation failure
    // becomes a JMSException that names the class.
    try {
      // Use dynamic loading for the XMessageFactory.
      msgFactory = (IXMessageFactory)Class.forName(xMessageFactoryClassName).newInstance();
    }
    catch (Exception e) {
      throw JMSExceptionUtil.createJMSException(
                  prAccessor.getString("LOAD_CLASS_FAILED") + xMessageFactoryClassName, e);
    }

    return (msgFactory != null)
      ? msgFactory.createXMLMessage()
      : null;
  }

  public XMLMessage createXMLMessage(String text) throws JMSException {
    XMLMessage msg = createXMLMessage();
    msg.setText(text);
    return msg;
  }

  public XMLMessage createXMLMessage(Document document) throws JMSException {
    XMLMessage msg = createXMLMessage();
    msg.setDocument(document);
    return msg;
  }

  public MultipartMessage createMultipartMessage() throws JMSException {
    IXMessageFactory msgFactory = null;

    try {
      // Use dynamic loading for the XMessageFactory.
      msgFactory = (IXMessageFactory)Class.forName(xMessageFactoryClassName).newInstance();
    }
    catch (Exception e) {
      throw JMSExceptionUtil.createJMSException(
                  prAccessor.getString("LOAD_CLASS_FAILED") + xMessageFactoryClassName, e);
    }

    return (msgFactory != null)
      ? msgFactory.createMultipartMessage()
      : null;
  }

  public void setTransacted(boolean t) {
    transacted = t;

    // Unlike setTxnBatchSize, this stores the batch size without flushing or checks.
    // originallyTransacted is left unchanged.
    if (transacted) {
      acknowledgeMode = AUTO_ACKNOWLEDGE;
      txnBatchSize = jconnection.getDefaultTxnBatchSize();
    }
  }

  public boolean getTransacted() throws JMSException {
    if (isClosing())
      throw createClosedException();

    return getTransactedFlag();
  }

  public boolean getTransactedFlag() {
    return (transacted);
  }

  public synchronized void commit () throws JMSException
  {
    commit (null, 0);
  }

  public synchronized void commit (String transactionId)
       throws JMSException
  {
    commit (transactionId, 0);
  }

  public synchronized void commit (String transactionId,
                                   long timeout)
       throws JMSException
  {
    commit (transactionId, timeout, false, 14, "");
  }

  public synchronized void commit (String transactionId,
                                   long timeout,
                                   boolean noSync,
                                   int txnService,
                                   String serviceId)
         throws JMSException
  {

    /* commit is not allowed on a non-transacted session. */
    if (!transacted) {
      throw
        new javax.jms.IllegalStateException(
          prAccessor.getString("NON_TRANSACTED"));
    }

    if (isClosing())
      throw createClosedException();

    // A named transaction makes a batchable session use the transaction manager. The batch is then
    // committed with commitWork instead of ending at flushBatch.
    if (transactionId != null) {
      if (isTxnBatchable())
        getActiveZSession().setTxnMgrUsed(true);
    }

    try {
      // The message in delivery is acknowledged before the unacknowledged queue is emptied, so its
      // acknowledgement belongs to this commit.
      acknowledgeLastAsyncMsg();

      // remove all unacknowledged messages before commit
      getUnacknowledgedMessages().removeAllMessages();

      if (isTxnBatchable()) {
        flushBatch();

        // without a transaction manager the batch is not committed here
        if (!getActiveZSession().isTxnMgrUsed()) {
          return;
        }
      }

      // Acknowledgements are flushed after the batch is published and before commitWork, so none
      // are left queued on the client when the transaction ends.
      flushAllAcks();

      getDefaultZSession().commitWork(true, transactionId, timeout, noSync, txnService, serviceId);
    } catch (EAlreadyInTransaction e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (EUnknownTransaction e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (ENotInTransaction e) {
      throw JMSExceptionUtil.createJMSException(e);
    } catch (ESecurityPolicyViolation e) {

      throw JMSExceptionUtil.createJMSException(e);

    } catch (EUnusableConnection e) {

      throw JMSExceptionUtil.createJMSException(e);

    } catch (EConnectionClosing e) {

      if(isTxnTimedOut())
      {
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"), "-23", null);
      }
      else
      {
        throw JMSExceptionUtil.createJMSException(e);
      }
    }
     catch (ENetworkFailure e) {

      throw JMSExceptionUtil.createJMSException(e);

    } catch(ETransactionRollbackByBroker etr) {
        JMSException rolledBack = new TransactionRolledBackException(etr.getMessage());
        rolledBack.setLinkedException(etr);
        throw rolledBack;
    } catch(EChannelTransactionFailure etf) {
        JMSException channelActiveException = new ChannelActiveException(
                                       etf.getMessage(), etf.getTime());
        channelActiveException.setLinkedException(etf);
        throw channelActiveException;
    } catch(ETransactionFailure tf) {
      JMSException rollbackException;
      switch (tf.getErrorId()) {
        case 7:
          rollbackException = new TransactionRolledBackException(
                                    tf.getMessage(),
                                    String.valueOf(-18));
          break;
        case 8:
          rollbackException = new TransactionRolledBackException(
                                    tf.getMessage(),
                                    String.valueOf(-19));
          break;
        case 9:
          rollbackException = new TransactionRolledBackException(
                                     tf.getMessage(),
                                     String.valueOf(-20));
           break;
        case 10:
          rollbackException = new TransactionRolledBackException(
                                     tf.getMessage(),
                                     String.valueOf(-21));
           break;
        default:
          rollbackException = JMSExceptionUtil.createJMSException(tf);
      }
      rollbackException.setLinkedException(tf);
      throw rollbackException;
    } catch (EFlowControlException efce) {
      // A flow-control failure rolls the transaction back before it is reported. rollback
      // synchronizes on this session too, which the current thread already holds.
      try {
        rollback();
      } catch (JMSException e) {
        e.setLinkedException(efce);
        throw JMSExceptionUtil.createJMSException("Rollback caused by flow control is failed.", e);
      }
      JMSException exception = new TransactionRolledBackException(efce.getMessage(), String.valueOf(-16));
      exception.setLinkedException(efce);
      throw exception;
    } catch (EGeneralException e) {

      throw JMSExceptionUtil.createJMSException(e);
    }
    finally {
      // The flag is reset even after the early return above. The next transaction then uses the
      // manager only if asked again.
      setTxnMgrUsed(false);
    }
  }

  public int getAcknowledgeMode()
  {
    return acknowledgeMode;
  }

  public void setTxnMgrUsed (boolean txnMgrUsed)
  {
    getActiveZSession().setTxnMgrUsed(txnMgrUsed);
  }

  public void setTxnBatchSize (int n)
    throws javax.jms.IllegalStateException, JMSException {
    if (!transacted) {
      throw
        new javax.jms.IllegalStateException(
          prAccessor.getString("NON_TRANSACTED"));
    }

    if (isClosing())
      throw createClosedException();

    try {
      // A pending batch is flushed under the old size first. The new size is stored even if that
      // flush fails.
      if (isTxnBatchable() && batchedCount > 0) {
        setTxnMgrUsed(true);
        flushBatch();
      }
    } catch(EFlowControlException efce) {
      throw JMSExceptionUtil.createJMSException(efce.getMessage(), String.valueOf(-16), efce);
    } finally {
      txnBatchSize = n;
    }
  }

  public int getTxnBatchSize () throws JMSException
  {
    return txnBatchSize;
  }

  public void acknowledgeLastAsyncMsg() throws JMSException {
    // This applies when the caller is the delivery thread, when an asynchronous session came from
    // an XA session, or when a session listener is used. In every case it applies only if the last
    // message was not left off the XA queue.
    if (getDeliveryMode() == ASYNCHRONOUS &&
        deliveryThread == Thread.currentThread() && !lastMessageUnacked
        ||
        getDeliveryMode() == ASYNCHRONOUS && isFromXASession() && !lastMessageUnacked
        ||
        getDeliveryMode() == MESSAGELISTENER && !lastMessageUnacked) {

      if (currentMessage != null)
        currentMessage.getConsumer().acknowledge(currentMessage.envelope);

      currentMessage = null;
    }
  }

  /**
   * Associates this session with an XA transaction.
   */
  public synchronized void associateToXAtxn(progress.message.zclient.Session zSession,
                                            UnacknowledgedMessagesQueue xaQueue)
  {
    // The enforced transacted flag and AUTO_ACKNOWLEDGE mode last only for the association.
    // dissociateToXAtxn restores the original values.
    if(getEnforceLocallyTransactedOnXAEnlistment())
    {
      transacted = true;
      acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
    }

    if (getDeliveryMode() == ASYNCHRONOUS &&
        deliveryThread == Thread.currentThread() ||
        getDeliveryMode() == ASYNCHRONOUS && isFromXASession() ||         
        isFromXASession() && isDeferredAckInXATxn() ||
        getDeliveryMode() == MESSAGELISTENER) {

      // Move the last delivered message to the queue of the XA transaction.
      try {
        // If the message is not in the session's own queue, lastMessageUnacked is set. This keeps
        // acknowledgeLastAsyncMsg from acknowledging that message later.
        if (getUnacknowledgedMessages().dequeueFromEnd(currentMessage) != null) {
          xaQueue.enqueue(currentMessage);
          lastMessageUnacked = false;
        }
        else
          lastMessageUnacked = true;
      }
      catch(NoSuchElementException e) {
        // The message is already acknowledged, thus it is not on the queue.
        lastMessageUnacked = true;
      }
    }

    // From here on, transactional work uses the XA zSession and unacknowledged messages go to
    // xaQueue. The session's own queue stays reachable through unacknowledgedMessagesBackup.
    this.zSession = zSession;
    unacknowledgedMessages = xaQueue;
    associatedToXA = true;

    if (isTxnBatchable())
      setTxnMgrUsed(true);
  }

  public void setDeferredAckInXATxn(boolean defer) {
    deferredAckInXATxn = defer;
  }

  public boolean isDeferredAckInXATxn() {
    return deferredAckInXATxn;
  }

  /**
   * Dissociates this session from its XA transaction.
   */
  public synchronized void dissociateToXAtxn()
  {
    // With deferred acknowledgement, the pending ack is sent while the XA zSession is still
    // active. A failure is printed and dissociation goes on.
    if (isFromXASession() && isDeferredAckInXATxn()) {
      try {
        acknowledgeAndQueue(null);
      } catch(JMSException e) {
        e.printStackTrace();
      }
    }
    zSession = getDefaultZSession();
    // getUnacknowledgedMessages returns the backup field, so this puts the session's own queue
    // back in place of the XA one.
    unacknowledgedMessages = getUnacknowledgedMessages();
    transacted = originallyTransacted;
    acknowledgeMode = originalAcknowledgeMode;
    associatedToXA = false;
  }

  /**
   * Checks this is associated to a remote XA transaction.
   * @see #dissociateToXAtxn()
   */
  protected boolean isAssociatedToXA() {
    return associatedToXA;
  }

  /**
   * Returns the zSession used for local transactions.
   */
  protected progress.message.zclient.Session getDefaultZSession()
  {
    return defaultZSession;
  }

  private UnacknowledgedMessagesQueue getUnacknowledgedMessages() {
    // This always returns the session's own queue, even while associated to XA.
    // unacknowledgedQueue returns the queue currently in use.
    return unacknowledgedMessagesBackup;
  }

  /**
   * Returns this jms session's zClient connection.
   */
  public progress.message.zclient.Connection getZConnection()
  {
    return zConnection;
  }

  /**
   * The registered event handler will be notified on specific
   * event occurences of this session.
   * @param h the event handler
   */
  public void addEventHandler(EventHandler h) {
    if(eventHandlers==null)
      eventHandlers = new Vector();
    synchronized (eventHandlers) {
      // A handler that is already registered is not added again.
      if(!eventHandlers.contains(h))
        eventHandlers.addElement(h);
    }
  }

  /**
   * The registered event handler will not be any more notified of this
   * session events.
   * @param h the event handler
   */
  public void removeEventHandler(EventHandler h) {
    if(eventHandlers==null)
      return;
    synchronized (eventHandlers) {
      eventHandlers.removeElement(h);
    }
  }

  /**
   * Fires event <code>e</code> to all registered event handlers.
   */
  protected void fireEvent(EventObject e) {
    if(eventHandlers==null)
      return;
    // Handlers run on a copy, so a handler may add or remove handlers while an event is being
    // fired.
    Vector handlers = (Vector)eventHandlers.clone();
    if(handlers==null)
      return;
    for(int i=0; i<handlers.size(); i++) {
      EventHandler handler = (EventHandler)handlers.elementAt(i);
      handler.handleEvent(e);
    }
  }

  public void sendJSessionBatchedMsgs()
         throws JMSException
  {
    // Use of the transaction manager is forced before the batch is flushed, and the pending acks
    // are sent afterwards.
    if(isTxnBatchable()) {
      setTxnMgrUsed(true);
      try {
        flushBatch();
      }
      catch(EFlowControlException efce)
      {
        throw JMSExceptionUtil.createJMSException(efce.getMessage(), String.valueOf(-16), efce);
      }
    }
    flushAllAcks();
  }

  boolean hasUnackedFor(MessageConsumer consumer) {
    return unacknowledgedMessages.containsConsumer(consumer);
  }

  progress.message.zclient.Session getActiveZSession() {
    return zSession;
  }

  public synchronized void rollback() throws JMSException {

    /* rollback is not allowed on a non-transacted session. */
    if (!transacted) {
      throw
        new javax.jms.IllegalStateException(
          prAccessor.getString("NON_TRANSACTED"));
    }

    if (isClosing())
      throw createClosedException();

    try {
      /* flush/clear anything still on the received queue */
      if ( (getDeliveryMode () == ASYNCHRONOUS
           && deliveryThread == Thread.currentThread())
          || (getDeliveryMode () == MESSAGELISTENER))
      {
        currentMessage = null;
      }

      redeliverUnacknowledged();

      // The broker rollback runs unless rollbackBatch already dropped the batch locally with no
      // transaction manager in use.
      if(!rollbackBatch()){
        getDefaultZSession().rollbackWork(true);
      }
    } catch (EAlreadyInTransaction e) {

      throw JMSExceptionUtil.createJMSException(e);

    }
     catch (EUnknownTransaction e) {

      throw JMSExceptionUtil.createJMSException(e);

    }
     catch (ENotInTransaction e) {

      throw JMSExceptionUtil.createJMSException(e);

    }
     catch (ESecurityPolicyViolation e) {

      throw JMSExceptionUtil.createJMSException(e);

    } catch (EUnusableConnection e) {

      throw JMSExceptionUtil.createJMSException(e);

    } catch (EConnectionClosing e) {

      if(isTxnTimedOut())
      {
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"), "-23", null);
      }
      else
      {
        throw JMSExceptionUtil.createJMSException(e);
      }

    } catch (ENetworkFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (ETransactionFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    } catch (EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    finally {
      setTxnMgrUsed(false);
    }
  }

  /**
   * Marks this session as closing and closes its resources, unless it
   * is already closing.
   */
  void markClosing() throws JMSException {
    if(isClosing())
      return;
    closing = true;
    closeResources();
  }

  /**
   * Closes all jclient-level and zclient-level resources under this
   * Session.
   */
  final void closeResources() throws JMSException {
    JMSException exception = null;

    // While associated to XA, batched messages are sent before teardown. A failure is kept and
    // closing continues.
    if(isAssociatedToXA()) {
      try {
        sendJSessionBatchedMsgs();
      }
      catch(JMSException je) {
        exception = je;
      }
    }
    /* remove connection reference to zConnection */
    jconnection.removeZConnection(zConnection);

    /*
     * Remove this session from the connection session list, so that start()
     * stop() calls won't try to start or stop this session.
     */
    jconnection.removeSession(this);

    try {
      /*
       * Stop the delivery before the zclient Session is closed.
       */
      stoppingForClose = true;
      // While stoppingForClose is set, a nested close only stops the delivery thread. stop also
      // returns early here because closing is already true.
      stop();
    } catch (JMSException e) {
      exception = e;
    } finally {
      stoppingForClose = false;
    }

    /*
     * Close all consumers.
     */
    Enumeration e = ((Vector)consumers.clone ()).elements ();

    // Iterating over a clone keeps the loop valid if closing a member changes the live list.
    while (e.hasMoreElements ()) {
      MessageConsumer consumer = (MessageConsumer) e.nextElement();

      try {
        consumer.closeFromSession();

      } catch (JMSException ex) {
        if(exception==null)
          exception = ex;
      }
    }

    /*
     * Like for consumers, close the durable subscribers.
     */
    Enumeration subscriberEnum = ((Hashtable)durableSubscribers.clone ()).elements ();

    while (subscriberEnum.hasMoreElements ()) {
      MessageConsumer consumer = (DurableSubscriber)subscriberEnum.nextElement();

      try {
        consumer.closeFromSession();

      } catch (JMSException ex) {
        if (exception == null) {
          exception = ex;
        }
      }
    }

    /*
     * Like for consumers too.
     */
    Enumeration browserEnum = ((Vector)browsers.clone ()).elements ();

    while (browserEnum.hasMoreElements ()) {
      QueueBrowser browser = (QueueBrowser)browserEnum.nextElement();

      try {
        browser.close();
      }
      catch (JMSException ex) {
        if (exception == null)
          exception = ex;
      }
    }

    /*
     * Then, close the producers to make sure that they close before the
     * zSession.
     */
    e = ((Vector)producers.clone ()).elements ();

    while (e.hasMoreElements ()) {
      MessageProducer producer = (MessageProducer) e.nextElement();

      try {
        producer.close();
      } catch (JMSException ex) {
        if(exception==null)
          exception = ex;
      }
    }

    /* roll back the local work of a transacted session */
    if((getDefaultZSession().getConnection().hierarchicallyConnected())
      && originallyTransacted) {
      // Only sessions created transacted roll back, and only while still connected. ENotConnected
      // from the rollback is ignored.
      try {
        getDefaultZSession().rollbackWork(false, false, null);
      } catch(ENotConnected ex) {
        // ignore
      } catch(EGeneralException ex) {
        if (exception==null)
          exception = JMSExceptionUtil.createJMSException(ex);
      }
    }

    //Fire the 'SessionCloseEvent' event after the rollback.
    fireEvent(new SessionCloseEvent(this));

    try {
      // Disconnect comes last so that every earlier step still has a connection.
      zConnection.disconnect(true);

    } catch (ENotConnected ex) {
      /*
       * Ignore this exception because we do not really care if it is closed
       * or not, it will be closed.
       */
    } catch (EGeneralException ex) {
      if(exception==null)  
        exception=JMSExceptionUtil.createJMSException(ex);
    }

    // Every step runs even after a failure, and one recorded error is rethrown at the end.
    if (exception != null)
      throw exception;
  }

  final void forceClose()
    throws JMSException
  {
    // The pending message is acknowledged, then only the delivery thread is stopped. Consumers and
    // producers are not closed here.
    acknowledgeAndQueue (null);
    jconnection.removeZConnection(zConnection);
    try {
      stoppingForClose = true;
      stopDeliveryThread();
    }
    finally {
      stoppingForClose = false;
    }

    // Local work is rolled back only for sessions created transacted whose class name does not
    // mark them as XA.
    if (originallyTransacted && !isXASession())
      rollback();

    try {
      zConnection.disconnect(true);
    }
    catch(EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }


  public void close() throws JMSException {

    synchronized (closeLock) {
      // This is reached when close is called again while closeResources is stopping delivery. Only
      // the delivery thread is stopped, so resources are not closed twice.
      if(isClosing() && stoppingForClose) {
        //Already closing while stopping for close: only stop the delivery thread.
        stopDeliveryThread();
        return;
      }

      if (isClosing())
        return;

      closing = true;

      try {
        // closeLock is held while this waits for a running delivery to end. From the delivery
        // thread itself it returns at once, so a listener can close its own session.
        waitForDeliveringMessage();
      } catch (JMSException e) {
        throw e;
      }

      closeResources();

      // We do not need anymore this thread if exist
      if (acknowledgeProcessor != null )
        acknowledgeProcessor.interrupt();

      if (deliveryHelper != null )
        deliveryHelper = null;

    } // --- synchronized closeLock
  }


  private boolean isXASession() {
    // The decision is made by class name: any subclass whose name contains one of these strings
    // counts as XA.
    String cname = getClass().getName();
    return cname.indexOf("XASession") >= 0 ||
           cname.indexOf("XAQueueSession") >= 0 ||
           cname.indexOf("XATopicSession") >= 0;
  }



  public void recover() throws JMSException {

    if (isClosing())
      throw createClosedException();

    if(transacted)
      throw new javax.jms.IllegalStateException(prAccessor.getString("TRANSACTED"));

    if ( (getDeliveryMode () == ASYNCHRONOUS
         && deliveryThread == Thread.currentThread())
        || (getDeliveryMode () == MESSAGELISTENER)) {
      // Only AUTO and DUPS_OK sessions get here, since transacted ones were rejected above. Those
      // modes never add the message in delivery to the unacknowledged queue, so a clone is added
      // for redelivery. Clearing currentMessage keeps deliverMessage from acknowledging it
      // afterwards.
      if ((acknowledgeMode != CLIENT_ACKNOWLEDGE) && (acknowledgeMode != 1004)) {
        unacknowledgedQueue ().addMessage ((Message) currentMessage.clone ());
        currentMessage = null;
      }
    }

    // The message held in ackQueue is acknowledged before the outstanding ones are redelivered.
    acknowledgeAndQueue(null);

    redeliverUnacknowledged();
  }

  /**
   * Hands off any messages outstanding to be redelivered to all
   * consumers cached by the UnacknowledgedMessagesQueue.
   */
  void redeliverUnacknowledged() throws JMSException {

    LinkedList receivedMessagesClones = new LinkedList();
    LinkedList receivedMessages = new LinkedList();

    getUnacknowledgedMessages ().removeAllMessages (receivedMessagesClones, receivedMessages);

    recoverReceivedMessageQueue(receivedMessagesClones, receivedMessages);
  }

  /**
   * Hands off unacknowledged and received messages to be redelivered to all
   * consumers cached by the UnacknowledgedMessageQueue.
   */
  public void recoverReceivedMessageQueue (LinkedList receivedMessagesClones,
                                       LinkedList receivedMessages)
  {
    // Clones belong to connection consumers and go back through redeliver. The other messages are
    // requeued on their own consumers from last to first. Each incrementReceivedCount wakes a
    // delivery thread blocked in waitForReceived; holding closeLock, which deliverMessage takes
    // before it takes a message, keeps it from delivering until all are back.
    if (receivedMessagesClones.size () > 0) {
      ListIterator li = receivedMessagesClones.listIterator ();
      while (li.hasNext ()) {
        Message message = (Message) li.next ();
        IConnectionConsumer cc = (IConnectionConsumer)message.getConnectionConsumer();
        cc.redeliver (message.getEnvelope ());
      }
    }

    if (receivedMessages.size() > 0) {
      synchronized (closeLock) {
        ListIterator li = receivedMessages.listIterator (receivedMessages.size ());
        while (li.hasPrevious ()) {
          Message message = (Message) li.previous ();
          MessageConsumer consumer = message.getConsumer ();
          consumer.getReceivedMessagesQueue ().requeue(message);
          incrementReceivedCount();
        }
      }
    }
  }

  public MessageListener getMessageListener() throws JMSException {
    if (isClosing())
      throw createClosedException();

    return messageListener;
  }



  public final void setMessageListener(MessageListener listener) throws JMSException {

    if (isClosing() || jconnection.isClosing())
      throw createClosedException();

    jconnection.checkPersistence("setMessageListener");

    setDeliveryMode(MESSAGELISTENER);

    messageListener = listener;
  }

  public final void start() throws JMSException {

    JMSException exception = null;

    try {
      // deliveryRunning doubles as the lock, so the flag changes together with the broker-side
      // start.
      synchronized(deliveryRunning) {
        zConnection.startDelivery();
        deliveryRunning[0] = true;
      }
    } catch (EUnusableConnection e) {
      exception = JMSExceptionUtil.createJMSException(e);
    }
     catch (ENetworkFailure e) {
      exception = JMSExceptionUtil.createJMSException(e);
    }
    catch (ESecurityPolicyViolation e) {
      exception = JMSExceptionUtil.createJMSSecurityException(e);
    } catch (EGeneralException egen) {
      exception = JMSExceptionUtil.createJMSException(egen);
    }

    // start all the consumers
    Enumeration e = ((Vector)consumers.clone ()).elements();

    while (e.hasMoreElements()) {
      MessageConsumer consumer = (MessageConsumer)e.nextElement();

      try {
        consumer.startConsumer();

      } catch (JMSException ex) {
        if (exception == null) {
          exception = ex;
        }
      }
    }

    // start all the durable subscribers
    Enumeration subscriberEnum = ((Hashtable)durableSubscribers.clone ()).elements();

    while (subscriberEnum.hasMoreElements ()) {
      MessageConsumer consumer = (DurableSubscriber)subscriberEnum.nextElement ();

      try {
        consumer.startConsumer();

      } catch (JMSException ex) {
        if (exception == null) {
          exception = ex;
        }
      }
    }

    // start all the browsers
    Enumeration browserEnum = ((Vector)browsers.clone ()).elements();

    while (browserEnum.hasMoreElements ()) {
      QueueBrowser browser = (QueueBrowser)browserEnum.nextElement();

      try {
        browser.startBrowser();

      } catch (JMSException ex) {
        if (exception == null) {
          exception = ex;
        }
      }
    }

    // The delivery thread starts after the consumers, so it finds them already started. Errors
    // from earlier steps do not prevent this.
    if(deliveryMode==ASYNCHRONOUS)
      startDeliveryThread();

    if (exception != null)
      throw exception;
  }



  public void stop() throws JMSException {

    JMSException exception = null;

    try {
      // The pending ack is sent first. A failure caused by a lost connection is tolerated so that
      // stop can go on.
      acknowledgeAndQueue(null);
    }
    catch(JMSException e) {
      Exception linked = e.getLinkedException();
      if( (linked==null) || !(linked instanceof ENotConnected))
        throw e;
    }

    if (deliveryMode == ASYNCHRONOUS)
      stopDeliveryThread();

    // When closing, broker delivery and consumers are left to closeResources, which closes them.
    if (isClosing())
      return;

    try {
      synchronized(deliveryRunning) {
        zConnection.stopDelivery();
        deliveryRunning[0] = false;
      }
    } catch (EUnusableConnection e) {
      exception = JMSExceptionUtil.createJMSException(e);
    }
     catch (ENetworkFailure e) {
      exception = JMSExceptionUtil.createJMSException(e);
    }
    catch (ESecurityPolicyViolation e) {
      exception = JMSExceptionUtil.createJMSSecurityException(e);
    } catch (EGeneralException egen) {
      exception = JMSExceptionUtil.createJMSException(egen);
    }

    Enumeration e = ((Vector)consumers.clone ()).elements();

    while (e.hasMoreElements ()) {
      MessageConsumer consumer = (MessageConsumer)e.nextElement();

      try {
        if(!consumer.isClosing())
          consumer.stopConsumer();

      } catch (JMSException ex) {
        if (exception == null) {
          exception = ex;
        }
      }
    }

    Enumeration subscriberEnum = ((Hashtable)durableSubscribers.clone ()).elements ();

    while (subscriberEnum.hasMoreElements ()) {
      MessageConsumer consumer = (DurableSubscriber)subscriberEnum.nextElement ();


      try {
        if(!consumer.isClosing())
          consumer.stopConsumer();

      } catch (JMSException ex) {
        if (exception == null) {
          exception = ex;
        }
      }
    }

    Enumeration browserEnum = ((Vector)browsers.clone ()).elements();

    while (browserEnum.hasMoreElements ()) {
      QueueBrowser browser = (QueueBrowser)browserEnum.nextElement();


      try {
        browser.stopBrowser();

      } catch (JMSException ex) {
        if (exception == null) {
          exception = ex;
        }
      }
    }

    if (exception != null)
      throw exception;
  }

  public final void run()
  {
    // In listener mode each call delivers the single message set by loadMsgFromCC, then returns.
    if(deliveryMode==MESSAGELISTENER) {
      if(currentMessage != null) {
        if (!isClosing())
        {
          deliverMessage(currentMessage.getConsumer());
        }
      }
      return;
    }
    // The loop ends when a stop is requested or when another thread has replaced this one as
    // deliveryThread.
    while (!isStopRequested() && deliveryThread == Thread.currentThread()) {
      try {

        // Wait for messages; receivedCount is incremented when messages
        // are received.
        waitForReceived();

        if( isStopRequested() )
          return;

        Enumeration e = consumers.elements();

        // visit all consumers
        while (e.hasMoreElements() && !isStopRequested() ) {
          MessageConsumer consumer = (MessageConsumer)e.nextElement();
          deliverMessage(consumer);
          if( isStopRequested() )
            return;
          // After each delivery attempt a queue receiver is asked for more messages, unless it has
          // started closing.
          if (consumer instanceof QueueReceiver) {
            synchronized(closeLock) {
              if (!consumer.isClosing()) {
                ((QueueReceiver)consumer).makeGetRequest();

              }
            }
          }
        }

        Enumeration subscriberEnum = durableSubscribers.elements();

        while (subscriberEnum.hasMoreElements() && !isStopRequested() ) {
          DurableSubscriber consumer = (DurableSubscriber)subscriberEnum.nextElement();
          deliverMessage(consumer);
        }

      } catch (InterruptedException e) {

        // interrupted: leave the delivery loop
        return;
      } catch (Throwable t) {

        // Any other error is printed and the loop goes on.
        t.printStackTrace();
      }

      // Give other threads a chance to run.
      Thread.yield();
    }
  }


  boolean isAcceptable(Message msg) throws JMSException {
    return !unacknowledgedQueue ().containsMessage(msg);
  }

  void acknowledgeReceived(Message message) throws JMSException {
    // In CLIENT_ACKNOWLEDGE mode every unacknowledged message of the session is acknowledged, not
    // just the given one. In mode 1004 only the given message is acknowledged. Other modes do
    // nothing here.
    switch (acknowledgeMode) {
      case CLIENT_ACKNOWLEDGE:
        AbstractList list = new ArrayList ();

        // Acknowledgements are batched per consumer and flushed once per consumer. If nothing was
        // drained, control falls through to the single-message path below.
        if (unacknowledgedQueue ().drainInto(list)) {
          HashMap consumers = new HashMap();
          ListIterator li = list.listIterator ();
          while (li.hasNext())
          {
            Message current = (Message)li.next();
            MessageConsumer consumer = current.getConsumer();
            if (consumer != null) {
              consumer.batchAcknowledge(current.envelope); // do not sent but batch
              consumers.put(consumer, consumer);
            }
          }
          
          for(java.util.Iterator i = consumers.values().iterator(); i.hasNext();)
          {
            MessageConsumer cons = (MessageConsumer)i.next();
            // The mode is always CLIENT_ACKNOWLEDGE in this branch, so the flag passed is false.
            cons.flushAcks(acknowledgeMode == DUPS_OK_ACKNOWLEDGE);
            // A closing consumer is closed here once it reports it is ready, after its
            // acknowledgements have been flushed.
            if(cons.isClosing()) 
              if(cons.isReadyToClose())                
                cons.close();
          }

          li = list.listIterator ();
          while (li.hasNext ())
          {
            ( (Message) li.next ()).envelope.setUserAcked ();
          }
          return;
        }
        break;
      case 1004:
        break;
      default:
        return;
    }

    // acknowledge this single message
    if (unacknowledgedQueue ().removeSingleMessage (message)) {
      MessageConsumer consumer = message.getConsumer();
      if (consumer != null) {
        consumer.acknowledge(message.envelope);
        message.envelope.setUserAcked();
        if(consumer.isClosing())
          if(consumer.isReadyToClose())
            consumer.close();
      }
    }
  }


  protected boolean isStopRequested() {
    return stopRequested;
  }


  /**
   * Stops message delivery immediately.
   * @postcondition stopRequested == true
   */
  private void signalStop() {
    synchronized(deliveryLock) {
      stopRequested = true;
      deliveryLock.notifyAll();
    }
  }


  /**
   * Signal the delivery thread to stop. If it is the delivery
   * thread itself that initiated this method then signal itself to
   * stop with no further processing. This allows the session to
   * be closed from within the message listener delivery handler.
   *
   * If this method is called from the delivery thread itself, care
   * must be taken to avoid throwing exceptions.
   */
  void stopDeliveryThread()
  {
    synchronized(closeLock)
    {
      // Calling this again is harmless: a missing or already stopped thread returns at once.
      if(deliveryThread == null || deliveryThread.isStopped())
        return;

      DeliveryThread thread = deliveryThread;

      synchronized (deliveryLock){
        thread.setStopped ();
        deliveryLock.notifyAll();
      }

      /* check if this call came from the delivery thread. If it did,
       * then there is no reason to block waiting for the delivery
       * thread to exit.
       */
      if (Thread.currentThread () != thread) {
        // Waiting from the delivery thread itself would never end, so only other threads wait.
        // closeLock.wait releases closeLock, which lets the delivery thread finish the
        // synchronized steps of deliverMessage.
        try {
          // Each wait lasts at most 60000 ms. The loop ends when the thread dies, when the broker
          // has timed out the transaction, or when threadExited is set. An interrupt ends the wait
          // altogether.
          while(thread.isAlive() && !isTxnTimedOut() && !threadExited) {
            //Wait for the delivery thread to terminate; the threadExited
            //flag is checked as well.
            closeLock.wait(60000);
          }
        }
        catch (InterruptedException e) {

          //ignore
        }
      }
    }
  }

  /**
   * Checks if this session has a delivery thread assigned, regardless
   * of its status.
   */
  boolean hasDeliveryThread()
  {
    return deliveryThread != null;
  }

  /**
   * Start the delivery thread associated with this session, unless
   * one is already running.
   */
  public void startDeliveryThread()
  {
    // stopRequested is cleared before start, so the new thread does not exit on an earlier stop
    // request. As a daemon, the thread does not keep the JVM alive.
    if(deliveryThread == null || deliveryThread.isStopped()) {
      deliveryThread = new DeliveryThread(this);
      deliveryThread.setDaemon(true);
      stopRequested = false;
      deliveryThread.start();
      threadExited = false;
    }
  }

  /**
   * Checks if the transaction was timed out by the broker.
   */
  boolean isTxnTimedOut()
  {
    return txnTimedOut;
  }

  /**
   * Turns on the given jms delivery mode.
   */
  void setDeliveryMode(int mode) throws JMSException {

    /* cases : - no delivery assigned, just set it no matter what
     *         - same delivery already set, nop
     *         - other delivery already set, error
     */

    if(deliveryMode==NONE) {
      // A session keeps the first mode it is given, and asking for a different one later fails
      // with a message naming the current mode. If the connection is not started yet, start()
      // launches the thread later.
      deliveryMode = mode;
      if(mode==ASYNCHRONOUS && jconnection.isStarted())
            startDeliveryThread();
    }
    else if(deliveryMode==mode)
      return;
    else if(deliveryMode==SYNCHRONOUS)
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("SESSION_IS_SYNC"), null);
    else if (deliveryMode == ASYNCHRONOUS)
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("SESSION_IS_ASYNC"), null);
    else
      throw JMSExceptionUtil.createJMSException(
        prAccessor.getString("SESSION_IS_CC"), null);
  }

  /**
   * Returns the current delivery mode.
   */
  int getDeliveryMode ()
  {
    return deliveryMode;
  }

  /**
   * Returns whether delivery to the specified consumer can
   * continue. This is used to restrict client acknowledgements
   * in CLIENT_ACKNOWLEDGE mode.
   * @param consumer the consumer about to receive a new Message
   * @return true if more Messages can be delivered to <code>consumer</code>
   *         and <code>false</code> otherwise.
   */
  boolean canDeliverTo(MessageConsumer consumer){

    boolean okay = true;

    // A closing session never holds back delivery.
    if (isClosing())
      return true;

    // In CLIENT_ACKNOWLEDGE and 1004 modes a consumer gets no new message while one of its earlier
    // messages is still unacknowledged.
    if (acknowledgeMode == CLIENT_ACKNOWLEDGE || acknowledgeMode == 1004)
      if (hasUnackedFor (consumer))
        okay=false;

    return okay;
  }

  /**
   * Delivers a JMS Message to the consumer specified.
   */
  void deliverMessage(MessageConsumer consumer) {
    MessageListener msgListener = null;
    boolean hasConnectionConsumer = connectionConsumer != null;

    Message message = null;

    /* Synchronize on the close lock before grabbing
     * the next message.
     */
    synchronized (closeLock) {

      /* no point in continuing here if the consumer is already
       * closing or the session is already closing. This check
       * will happen again after the message callback.
       */
      if ( consumer.isClosing() )
        return;
      if ( isClosing() )
        return;

      // deliveringMessage is set in the same closeLock block as the closing checks. A close either
      // marks the session closing first, so this call returns, or it finds a delivery running and
      // waits for it.
      deliveringMessage = true;
      if(hasConnectionConsumer)
        deliveringThread = Thread.currentThread();
    }

    try {
      // On the connection-consumer path the message is the one set by loadMsgFromCC. Otherwise it
      // comes from the consumer's own received queue, and an empty queue ends the call; the outer
      // finally still clears the delivering flag.
      if(hasConnectionConsumer)
      {
        message = currentMessage;
        if (message == null)
          return;
      } else {
        message = consumer.getReceivedMessagesQueue().nextMessageIfAny();
        if(message == null)
         return;
        message.setConsumer(consumer);
        currentMessage = message;
      }

      // The listener always gets a protected clone. The original stays in the unacknowledged
      // queue, and consumer.acknowledge and release act on the original later.
      Message realMessage = (Message)message.protectedClone();

      realMessage.setConsumer(consumer);

      if(beforeDeliveryListener!=null)
        beforeDeliveryListener.beforeDelivery(this,realMessage);

      // A transacted session runs with acknowledgeMode forced to AUTO_ACKNOWLEDGE. Its messages
      // are therefore queued here for rollback and also acknowledged in the finally block below.
      if (acknowledgeMode == CLIENT_ACKNOWLEDGE
          || acknowledgeMode == 1004 || transacted) {
        realMessage.enableAcknowledge();
        unacknowledgedQueue().addMessage(message);
      }

      try {

        if (hasConnectionConsumer) {

          msgListener = getMessageListener();
          msgListener.onMessage (realMessage);
        } else {

          msgListener = consumer.getMessageListener();
          (msgListener).onMessage(realMessage);
        }
      } catch (RuntimeException e) {

        //reply to the message only once if the acknowledge mode is set
        //to AUTO or DUPS_OK
        if (!transacted &&
              (acknowledgeMode == AUTO_ACKNOWLEDGE || acknowledgeMode == DUPS_OK_ACKNOWLEDGE) ) {
          // In a non-transacted AUTO or DUPS_OK session, a listener failure gets exactly one
          // immediate retry. The retry uses a fresh clone marked redelivered, and a failure of the
          // retry is only printed.
          try {
            realMessage = (Message)message.protectedClone();

            realMessage.setConsumer(consumer);

            realMessage.setJMSRedelivered(true, true);
            msgListener.onMessage (realMessage);
          } catch (Exception exc) {
            exc.printStackTrace (System.err);
          }
        }
        e.printStackTrace(System.err);

        // The first runtime error is reported to the exception listener with code -15, even when
        // the retry succeeded.
        JMSException exception =
          JMSExceptionUtil.createJMSException(
            prAccessor.getString(
                                                  "SSN_EXCEPT_IN_MSG_LSTNR") +
                                                   e.getMessage(),
            String.valueOf(-15),
                           e);

        jconnection.notifyExceptionListener(exception);

      } catch (JMSException jmse) {

        jconnection.notifyExceptionListener(jmse);
      }
      finally {
        // If the consumer or the session began closing during onMessage, this return skips
        // acknowledgement, release and the after-delivery callback.
        synchronized (closeLock) {
          if (consumer.isClosing() || isClosing())
            return;
        }

        if (acknowledgeMode != CLIENT_ACKNOWLEDGE && acknowledgeMode != 1004) {
          try {
            // recover, rollback and acknowledgeLastAsyncMsg clear currentMessage. That way a
            // message already acknowledged or handed back for redelivery is not acknowledged again
            // here.
            if (currentMessage != null)
              consumer.acknowledge(message.getEnvelope ());
          } catch(JMSException acknowledgeException) {
            boolean throwException = true;

            // Once the delivery thread has been told to stop, an interrupted acknowledgement is
            // expected and is not reported. So is a network failure outside the
            // connection-consumer path.
            if (deliveryThread != null && deliveryThread.isStopped()) {
              Exception linked = acknowledgeException.getLinkedException();
              if (!hasConnectionConsumer && linked != null &&
                  linked instanceof ENetworkFailure)
                throwException = false;
              if (linked != null && linked instanceof EInterrupted) {
                throwException = false;
              }
            }

            if (throwException)
              jconnection.notifyExceptionListener(acknowledgeException);
          }
        }

        consumer.release(message);

        if(afterDeliveryListener!=null)
          afterDeliveryListener.afterDelivery(this,realMessage);

        // With a connection consumer this session serves one message per load. The pool is told
        // the server session may be released, and the per-message references are cleared.
        // lastConnectionConsumer stays set for sendBatchedAcks.
        if (hasConnectionConsumer) {
          // no harm to stop ServerSession even if not started.
          if (serverSessionReleaseListener!=null)
            serverSessionReleaseListener.okToClose(this);
          deliveryThread = null;
          connectionConsumer = null;
        }

        // Any other error thrown while delivering to the listener is dropped here.
        return;
      }
    } finally {
      /* Delivery is over, so set the deliveringMessage flag to false. */
      synchronized (closeLock) {
        // waitForDeliveringMessage and stopDeliveryThread both wait on closeLock. This notify lets
        // them proceed once delivery ends, including after the early returns above.
        deliveringMessage = false;
        deliveringThread = null;
        //Notify the thread that is calling waitForDeliveringMessage
        closeLock.notifyAll();
      }
    }
  }



  /** Increment counter for received JMS messages. */
  void incrementReceivedCount() {
    synchronized (deliveryLock) {
      receivedCount++;
      deliveryLock.notifyAll();
    }
  }


  /** Decrement counter for received JMS messages. */
  void decrementReceivedCount() {
    synchronized (deliveryLock) {
      receivedCount--;
    }
  }


  /**
   * Called from the delivery thread. Waits until messages were
   * received or a stop was requested.
   */
  void waitForReceived() throws InterruptedException {

    synchronized (deliveryLock) {
      // The loop guards against spurious wakeups. incrementReceivedCount, signalStop and
      // stopDeliveryThread notify deliveryLock.
      while (receivedCount <= 0 && !isStopRequested()) {
        deliveryLock.wait();
      }
    }
  }


  /**
   * Acknowledges the previously queued message and queues the
   * given one.
   */
  protected final void acknowledgeAndQueue(Message next) throws JMSException{
    synchronized(ackQueue) {
      // ackQueue holds at most one message. Queuing a new one acknowledges the previous one, and
      // passing null only flushes.
      Message prev = ackQueue.getPending();
      if (prev != null) {

        MessageConsumer consumer = prev.getConsumer();
        if (consumer != null)
          consumer.acknowledge(prev.envelope);
      }
      ackQueue.setPending(next);
    }
  }



  UnacknowledgedMessagesQueue unacknowledgedQueue() {
    return unacknowledgedMessages;
  }


  /**
   * Return a JMS session closed exception. This call
   * will look at the reason for the session close
   * and return an appropriate exception.
   */
  JMSException createClosedException () {

    // Code -23 is used when the broker timed out the transaction, and -22 otherwise.
    if(isTxnTimedOut())
    {
      return new javax.jms.IllegalStateException(
          prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"),
          new Integer(-23).toString());
    }

    return new javax.jms.IllegalStateException (
      prAccessor.getString ("SESSION_CLOSED"),
        new Integer (-22).toString());
  }

  /**
   * Return closing flag state.
   */
  public boolean isClosing() {
    return closing;
  }

  /**
   * Callback from ConnectionConsumer when it wants to manage all the interactions
   * with this Session.
   */
  public synchronized void loadMsgFromCC(Message msg) throws JMSException {
    if (isClosing())
      throw createClosedException();

    currentMessage = msg;

    // lastConnectionConsumer outlives connectionConsumer, which deliverMessage clears after each
    // message.
    lastConnectionConsumer = connectionConsumer = (IConnectionConsumer)currentMessage.getConnectionConsumer();
  }

  public void setServerSession(ServerSession session) {
    serverSession = session;
  }

  public ServerSession getServerSession() {
    return serverSession;
  }

  public Connection getJconnection() {
    return jconnection;
  }

  public Object getCloseLock() {
    return closeLock;
  }

  public boolean isDeliveringMessage() {
    return deliveringMessage;
  }

  /**
   * Checks if there is currently a delivery in progress.
   * If there is, it waits until the delivery is finished.
   */
  public void waitForDeliveringMessage() throws JMSException {

    // The caller must hold closeLock, because closeLock.wait requires it. The delivery thread, or
    // the thread delivering for a connection consumer, returns at once, since waiting for itself
    // would never end.
    if ( (deliveryThread == Thread.currentThread()) ||
         (deliveringThread == Thread.currentThread()) )
      return;

    while (isDeliveringMessage()) {
      try {
        closeLock.wait();
        //Message delivery thread will set deliveringMessage
        //to false and call notify in the closeLock.
      }
      catch (InterruptedException e) {
        // An interrupt becomes a JMSException with code -24.
        throw JMSExceptionUtil.createJMSException(
          prAccessor.getString("STR006"),"-24", e);
      }
    }
  }

  public boolean isDefaultToPersistentDelivery() {
    return defaultToPersistentDelivery;
  }

  public void setEnforceLocallyTransactedOnXAEnlistment(boolean flag) {
    enforceLocallyTransacted = flag;
  }

  public boolean getEnforceLocallyTransactedOnXAEnlistment() {
    return enforceLocallyTransacted;
  }

  void batchEnvelope (Destination destination, Envelope envelope)
    throws JMSException
  {
    if (batchedEnvelopes == null) {
      batchedEnvelopes = new HashMap ();
    }

    int len = envelope.getMessage().getRawBodyLength();

    // The size check runs before the new envelope is added, so a batch can exceed txnBatchSize by
    // one message. Example: with a size of 1000 and 900 bytes batched, a 300-byte body is added
    // and the total reaches 1200. The next call flushes first.
    if(batchedBytes > txnBatchSize) {
      setTxnMgrUsed(true);
      try {
        flushBatch();
      } catch(EFlowControlException efce) {
        throw JMSExceptionUtil.createJMSException(efce.getMessage(), String.valueOf(-16), efce);
      }
    }

    Envelope prevEnvelope =
      (Envelope)batchedEnvelopes.get (destination);

    envelope.syncEnvelopeBatch();

    // The batch holds one envelope per destination. The first envelope is cloned and tagged with
    // the active transaction id, and later ones for that destination are appended to it.
    if (prevEnvelope == null) {
      Envelope copy = (Envelope)envelope.protectedClone ();

      copy.setTxnBatchable (getActiveZSession().getTid());

      // A second destination in the same batch always turns on the transaction-manager flag.
      if(batchedEnvelopes.size() > 0) {   // more than one destination
        setTxnMgrUsed(true);
      }

      batchedEnvelopes.put (destination, copy);
    }
    else {
      prevEnvelope.addToBatch (envelope);
    }

    batchedBytes += len;
    batchedCount++;
  }

  private void flushBatch()
     throws JMSException, EFlowControlException
  {

    try {
      if (batchedCount > 0) {
        for (java.util.Iterator i = batchedEnvelopes.values().iterator(); i.hasNext();) {
          Envelope envelope = (Envelope)i.next();
          getActiveZSession().publish(
            envelope, -1, false, getActiveZSession().isTxnMgrUsed());
          if (callbackEnabled)
            callback("Batch Sent", 0, new Object[] {envelope.getMgram().getSubject()});
        }

        // The counters are reset only after every envelope has been published.
        batchedEnvelopes.clear();
        batchedBytes = 0;
        batchedCount = 0;
      }
    }
    catch (EConnectionClosing e) {

      if(isTxnTimedOut())
      {
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("SESSION_CLOSED_TXN_TIMEOUT"), "-23", null);
      }
      else
      {
        throw JMSExceptionUtil.createJMSException(e);
      }

    }
    catch (ENetworkFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (ETransactionFailure e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
    catch (ESecurityPolicyViolation e) {
      throw JMSExceptionUtil.createJMSSecurityException(e);
    }
    catch (EFlowControlException efce) {
      // Rethrown unwrapped so that callers can either roll back or report it with code -16.
      throw efce;
    } catch (EGeneralException e) {
      throw JMSExceptionUtil.createJMSException(e);
    }
  }

  public boolean rollbackBatch()
     throws JMSException
  {
    // While associated to XA, the batch is published rather than dropped.
    if (isAssociatedToXA())
      sendJSessionBatchedMsgs();

    if (isTxnBatchable ()) {
      if(batchedCount > 0 ) {
        batchedEnvelopes.clear();
        batchedBytes = 0;
        batchedCount = 0;
      }
      // Returning true tells rollback that the batch was dropped locally with no transaction
      // manager involved. In that case the broker rollback is skipped.
      if(!getActiveZSession().isTxnMgrUsed())
        return true;
    }
    // Batched acknowledgements are discarded only on the path that goes on to roll back at the
    // broker.
    getActiveZSession().discardBatchedAcks();
    return false;
  }
  
  public boolean isTxnBatchable ()
  {
      return (txnBatchSize > 0);
  }

  protected void sendBatchedAcks() throws JMSException
  {
    if(lastConnectionConsumer != null) {
      try {
        getActiveZSession().sendBatchedAcks(acknowledgeMode == DUPS_OK_ACKNOWLEDGE);
      }
       catch(EGeneralException e) {
          throw JMSExceptionUtil.createJMSException(e);
        }
    }

  }

  void flushAllAcks() throws JMSException
  {
    // Session-level batched acks are sent only once a connection consumer has been used.
    sendBatchedAcks();
    Enumeration e = ((Vector)consumers.clone ()).elements ();

    while (e.hasMoreElements ())
      ((MessageConsumer) e.nextElement ()).flushAcks(acknowledgeMode == DUPS_OK_ACKNOWLEDGE);

    Enumeration subscriberEnum = ((Hashtable) durableSubscribers.clone ()).elements ();

    while (subscriberEnum.hasMoreElements ())
      ((DurableSubscriber) subscriberEnum.nextElement ()).flushAcks(acknowledgeMode == DUPS_OK_ACKNOWLEDGE);
  }

  public void setAckBatchingEnabled(boolean val)
    throws javax.jms.IllegalStateException, JMSException {
    if (!transacted) {
      throw
        new javax.jms.IllegalStateException(
          prAccessor.getString("NON_TRANSACTED"));
    }

    if (isClosing())
      throw createClosedException();

    ackBatchingEnabled = val;

  }

  boolean isAckBatchingEnabled() {
    return ackBatchingEnabled;
  }
  
  final void addConsumer(MessageConsumer consumer) {
    consumers.addElement(consumer);
  }

  final void removeConsumer(MessageConsumer consumer) {
    consumers.removeElement (consumer);
  }

  final void addProducer(MessageProducer producer) {
    producers.addElement(producer);
  }

  final void removeProducer(MessageProducer producer) {
    producers.removeElement (producer);
  }

  final void addBrowser(QueueBrowser browser) {
    browsers.addElement(browser);
  }

  final void removeBrowser(QueueBrowser browser) {
    browsers.removeElement (browser);
  }

  public final javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue)
    throws JMSException {

    if (this instanceof TopicSession)
      throw new javax.jms.IllegalStateException("Cannot create QueueBrowser from a TopicSession");

    if (isClosing())
      throw createClosedException();

    jconnection.checkPersistence ("createBrowser");
    return new QueueBrowser (this, queue);
  }


/**
 * @param	queue	jms.Queue
 * @param	selector	a string to filter messages
 * @return	jms.QueueBrowser
 * @exception	jms.JMSException
 */
public final javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue, String selector)
    throws JMSException {

    if (this instanceof TopicSession)
      throw new javax.jms.IllegalStateException("Cannot create QueueBrowser from a TopicSession");

    if (isClosing())
      throw createClosedException();

    jconnection.checkPersistence ("createBrowser");
    return new QueueBrowser (this, queue, selector);
  }


  public final javax.jms.MessageConsumer createConsumer(Destination dest)
    throws JMSException {

    MessageConsumer consumer = null;

    if (isClosing())
      throw createClosedException();

    if (dest == null)
      throw new
        InvalidDestinationException ("Null destination passed to create consumer");

    jconnection.checkPersistence ("createConsumer");
    if (dest instanceof javax.jms.Queue) {
      String name = ((javax.jms.Queue)dest).getQueueName();
      // A temporary queue that belongs to another connection is refused with a security exception.
      if (name.startsWith(TemporaryQueue.PREFIX)
           && TemporaryQueue.isForeignQueue(name,jconnection))
        throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"), null);

      consumer =  new QueueReceiver(this, (javax.jms.Queue)dest);
    }
    else if (dest instanceof javax.jms.Topic) {

      String name = ((javax.jms.Topic)dest).getTopicName();
      if (name.startsWith(temporaryTopicPrefix)
          && TemporaryTopic.isForeignTopic(name, jconnection)) {
        throw JMSExceptionUtil.createJMSSecurityException(
             prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"), null);
      }

      consumer =  new TopicSubscriber(this, (javax.jms.Topic)dest);
    }

    return consumer;
  }


  public final javax.jms.MessageConsumer createConsumer(Destination dest,
                                                        String selector)
    throws JMSException {

    MessageConsumer consumer = null;

    if (isClosing())
      throw createClosedException();

    if (dest == null)
      throw new
        InvalidDestinationException ("Null destination passed to create consumer");

    jconnection.checkPersistence ("createConsumer");
    if (dest instanceof javax.jms.Queue) {
      String name = ((javax.jms.Queue)dest).getQueueName();
      if (name.startsWith(TemporaryQueue.PREFIX)
          && TemporaryQueue.isForeignQueue(name,jconnection))
        throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"), null);

      consumer =  new QueueReceiver(this, (javax.jms.Queue)dest, selector);
    }
    else if (dest instanceof javax.jms.Topic) {

      String name = ((javax.jms.Topic)dest).getTopicName();
      if (name.startsWith(temporaryTopicPrefix)
          && TemporaryTopic.isForeignTopic(name, jconnection)) {
        throw JMSExceptionUtil.createJMSSecurityException(
             prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"), null);
      }

      consumer =  new TopicSubscriber(this, (javax.jms.Topic)dest, selector, false);
    }

    return consumer;
  }

  public MessageConsumer createConsumer(Destination dest,
                                        String selector,
                                        IMessageHandler messageHandler)
    throws JMSException {

    MessageConsumer consumer = null;

    if (isClosing())
      throw createClosedException();

    if (dest == null)
      throw new
        InvalidDestinationException("Null destination passed to createConsumer");

    jconnection.checkPersistence ("createConsumer");
    if (dest instanceof javax.jms.Queue) {
      String name = ((javax.jms.Queue)dest).getQueueName();

      if (name.startsWith(TemporaryQueue.PREFIX)
          && TemporaryQueue.isForeignQueue(name,jconnection))
        throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"), null);

      consumer =  new QueueReceiver(jconnection,
                                    this,
                                    (javax.jms.Queue)dest,
                                    selector,
                                    messageHandler
                                    );
    }
    else if (dest instanceof javax.jms.Topic) {

      String name = ((javax.jms.Topic)dest).getTopicName();
      if (name.startsWith(temporaryTopicPrefix)
          && TemporaryTopic.isForeignTopic(name, jconnection)) {
        throw JMSExceptionUtil.createJMSSecurityException(
             prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"), null);
      }

      consumer = new TopicSubscriber(jconnection,
                                     this,
                                     (javax.jms.Topic)dest,
                                     selector,
                                     messageHandler
                                     );
    }

    return consumer;
  }

  public javax.jms.MessageProducer createProducer(Destination dest)
    throws JMSException {

    javax.jms.MessageProducer producer = null;

    if (isClosing())
      throw createClosedException();

    // Any destination other than a Queue or Topic gets a plain MessageProducer.
    if (dest instanceof javax.jms.Queue)
      producer = new QueueSender(this, (javax.jms.Queue) dest);
    else if (dest instanceof javax.jms.Topic)
      producer = new TopicPublisher(this, (javax.jms.Topic) dest);
    else
      producer = new MessageProducer(this, dest);

    if(isDefaultToPersistentDelivery()) {
      producer.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
    }
    return producer;
  }

  public final javax.jms.MessageConsumer createConsumer(Destination dest,
                                                        String selector,
                                                        boolean noLocal)
    throws JMSException {

    MessageConsumer consumer = null;

    if (isClosing())
      throw createClosedException();

    if (dest == null)
      throw new
        InvalidDestinationException ("Null destination passed to create consumer");

    jconnection.checkPersistence ("createConsumer");
    if (dest instanceof javax.jms.Queue) {
      String name = ((javax.jms.Queue) dest).getQueueName();
      if (name.startsWith(TemporaryQueue.PREFIX)
           && TemporaryQueue.isForeignQueue(name,jconnection))
        throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"), null);

      consumer = new QueueReceiver(this, (javax.jms.Queue) dest, selector);
    }
    else if (dest instanceof javax.jms.Topic) {
      String name = ((javax.jms.Topic) dest).getTopicName();
      if (name.startsWith(temporaryTopicPrefix)
          && TemporaryTopic.isForeignTopic(name, jconnection)) {
        throw JMSExceptionUtil.createJMSSecurityException(
             prAccessor.getString("TEMPORARY_QUEUE_INVALID_ACCESS"), null);
      }

        consumer = new TopicSubscriber(this, (javax.jms.Topic)dest, selector, noLocal);
    }

    return consumer;
  }

  /**
   * Creates a <code>TemporaryTopic</code> object.
   *
   */
  public final javax.jms.TemporaryTopic createTemporaryTopic()
    throws JMSException {

    if (this instanceof QueueSession)
      throw new javax.jms.IllegalStateException(
                                          "Cannot create TemporaryTopic from a QueueSession");

    if (isClosing())
      throw createClosedException();

    jconnection.checkPersistence ("createTemporaryTopic");

    return new TemporaryTopic(this);
  }



  /**
   * This method cannot be called on a QueueSession.
   */
  public final javax.jms.Topic createTopic (String topicName)
    throws JMSException {

    if (this instanceof QueueSession)
      throw
        new javax.jms.IllegalStateException("Cannot create Topic from a QueueSession");

    if (isClosing())
      throw createClosedException();

    return new progress.message.jclient.Topic (topicName);
  }



  public final javax.jms.Queue createQueue (String queueName)
    throws JMSException {

    if (this instanceof TopicSession)
      throw
         new javax.jms.IllegalStateException("Cannot create Queue from a TopicSession");

    if (isClosing())
      throw createClosedException();

    return new progress.message.jclient.Queue (queueName);
  }


  public final javax.jms.TemporaryQueue createTemporaryQueue()
    throws JMSException {

    if (this instanceof TopicSession)
      throw
        new javax.jms.IllegalStateException("Cannot create TemporaryQueue from a TopicSession");

    if (isClosing())
      throw createClosedException();

    jconnection.checkPersistence ("createTemporaryQueue");

    // The queue name must be unique.
    long time = jconnection.getTemporaryQueueTime();
    long brokerId = jconnection.getBrokerID();
    String brokerName = jconnection.getRoutingNodeName();

    StringBuffer nameBuffer = new StringBuffer();

    // The parts are joined with no separator. Example: time 1700, broker id 5 and node name "B"
    // give "17005B".
    nameBuffer.append("").append(time).append(brokerId).append(brokerName);

    String queueName = nameBuffer.toString();

    return new TemporaryQueue(this, true, queueName);
  }

  /**
   * Creates a temporary queue with the given name.
   */
  public final javax.jms.TemporaryQueue createGlobalTemporaryQueue(String queueName)
    throws JMSException {

    if (isClosing())
      throw createClosedException();

    jconnection.checkPersistence ("createGlobalTemporaryQueue");

    return new TemporaryQueue(this, true, queueName);
  }

  /**
   * Add the specified durable subscriber.
   */
  final void addDurableSubscriber(String appId, DurableSubscriber consumer)
    throws JMSException {

    DurableSubscriber oldSubscriber =
      (DurableSubscriber)durableSubscribers.put(appId, consumer);

    // A second subscriber under the same appid replaces the first one, and the replaced subscriber
    // is resubscribed.
    if(oldSubscriber!=null)
      resubscribeDurable(oldSubscriber);
  }


  /**
   * Remove the specified durable subscriber.
   */
  final void removeDurableSubscriber (String appId) {

    durableSubscribers.remove (appId);
  }


  /**
   * Resubscribe the subscriber specified in <code>subscriber</code>
   * parameter.
   * @param	subscriber	a durable <code>jimpl.DurableSubscriber</code> instance
   * @exception	JMSException	raised if the re-subscription fails.
   */
  private final void resubscribeDurable (DurableSubscriber subscriber)
    throws JMSException {

    try {

      subscriber.resubscribe();

    } catch (ENotConnected e) {

      throw JMSExceptionUtil.createJMSException(e);

    } catch (ENetworkFailure e) {

      throw JMSExceptionUtil.createJMSException(e);

    } catch (ESecurityPolicyViolation e) {

      throw JMSExceptionUtil.createJMSException(e);

    } catch (EGeneralException egen){

      throw JMSExceptionUtil.createJMSException(egen);
    }
  }

  /** Start the acknowledger of the messages the consumers dropped. */
  final void startAckProcessor(){
    if(deliveryHelper == null)
      deliveryHelper = new SessionDeliveryHelper(this);
    // The processor is created at most once, and close interrupts it.
    if(acknowledgeProcessor == null) {
      acknowledgeProcessor = new SessionAcknowledgeProcessor(this);
      acknowledgeProcessor.setDaemon(true);
      acknowledgeProcessor.start();
    }
  }

  final SessionDeliveryHelper getDeliveryHelper() {
    return deliveryHelper;
  }

  public final void unsubscribe (String name)
    throws JMSException {

    String appid = null;

    if (this instanceof QueueSession)
      throw
        new javax.jms.IllegalStateException(
          "Cannot unsubscribe a DurableSubscriber from a QueueSession");


    if (isClosing())
      throw createClosedException();

    // The subscription is looked up and cancelled through a short-lived zclient connection under
    // the durable appid, which is disconnected afterwards.
    appid = SessionConfig.createDurableAppid(this.clientId, name, false);

    progress.message.zclient.Connection conn = null;
    try {
      conn = new progress.message.zclient.Connection(
                   appid,
                   null,
                   new UnsubscribeConnectionHandler(this,null));

      conn.connect(jconnection.mainZConnection, this.zConnection.getClientId());
      Subscription[] subscriptions = conn.getSubscriptions("#");

      if(subscriptions.length == 1)
        subscriptions[0].cancel();

      conn.disconnect(false);

      if(subscriptions.length == 0) { // not found: try the alternate durable name
        appid = SessionConfig.createDurableAppid(this.clientId, name, true);
        conn = new progress.message.zclient.Connection(
                     appid,
                     null,
                     new UnsubscribeConnectionHandler(this,null));

        conn.connect(jconnection.mainZConnection, this.zConnection.getClientId());
        subscriptions = conn.getSubscriptions("#");

        if(subscriptions.length == 1)
          subscriptions[0].cancel();

        conn.disconnect(false);

        if(subscriptions.length == 0) {
          throw new InvalidDestinationException(
            prAccessor.getString("DUR_SUB_DOES_NOT_EXIST"));
        }
      }

    } catch (EUserAlreadyConnected e) {
      // Every failure cleans up the short-lived connection. A subscriber that is still connected
      // is reported as DUR_SUB_ALREADY_ACTIVE.
      if(conn!=null)
        conn.cleanUp();
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("DUR_SUB_ALREADY_ACTIVE"), e);

    } catch (EInvalidApplicationId e) {
      if(conn!=null)
        conn.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);

    } catch (EDefaultHandlerNotSet e) {
      if(conn!=null)
        conn.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);

    } catch (EInvalidUserId e) {
      if(conn!=null)
        conn.cleanUp();
      throw JMSExceptionUtil.createJMSException(e);

    } catch (EGeneralException egen) {
      if(conn!=null)
        conn.cleanUp();
      throw JMSExceptionUtil.createJMSException(egen);
    }
  }




  /**
   * @param	topic	jms.Topic
   * @param	name	the durable subscription name
   * @return	jms.TopicSubscriber
   * @exception	jms.JMSException
   */
  public final javax.jms.TopicSubscriber createDurableSubscriber (javax.jms.Topic topic,
                                                                  String name)
    throws JMSException {

    if (this instanceof QueueSession)
      throw new
        javax.jms.IllegalStateException ("Cannot create DurableSubscriber from a QueueSession");

    if (isClosing())
      throw createClosedException();

    if (topic == null)
      throw new
        InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));

    // A temporary topic cannot back a durable subscription.
    if(topic.getTopicName().startsWith(temporaryTopicPrefix))
      throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_TOPIC_INVALID_DURABLE_SUBSCRIPTION"),null);

    jconnection.checkPersistence ("createDurableSubscriber");

    return new DurableSubscriber(jconnection, this, name, topic);
  }

  public final javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic,
                                                                 String name,
                                                                 long durableTTL)
    throws JMSException {

    if (this instanceof QueueSession)
      throw new
        javax.jms.IllegalStateException("Cannot create DurableSubscriber from a QueueSession");

    if (isClosing())
      throw createClosedException();

    if (topic == null)
      throw new
        InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));

    if(topic.getTopicName().startsWith(temporaryTopicPrefix))
      throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_TOPIC_INVALID_DURABLE_SUBSCRIPTION"),null);

    jconnection.checkPersistence("createDurableSubscriber");
    return new DurableSubscriber(jconnection, this, name, topic, durableTTL);
  }

  /**
   * @param	topic	jms.Topic
   * @param	name	the durable subscription name
   * @param	selector a string to filter messages
   * @param	noLocal	inhibits the delivery of messages published by its own connection
   * @return	jms.TopicSubscriber
   * @exception	jms.JMSException
   */
  public final javax.jms.TopicSubscriber createDurableSubscriber (javax.jms.Topic topic,
                                                                  String name,
                                                                  String selector,
                                                                  boolean noLocal)
    throws JMSException {

    if (this instanceof QueueSession)
      throw new
       javax.jms.IllegalStateException ("Cannot create DurableSubscriber from a QueueSession");

    if (isClosing())
      throw createClosedException();

    if (topic == null)
      throw new
        InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));

    if(topic.getTopicName().startsWith(temporaryTopicPrefix))
      throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_TOPIC_INVALID_DURABLE_SUBSCRIPTION"),null);

    jconnection.checkPersistence ("createDurableSubscriber");

    return new DurableSubscriber(jconnection, this, name, topic, selector, noLocal);
  }

  public final javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic,
                                                                 String name,
                                                                 String selector,
                                                                 boolean noLocal,
                                                                 long durableTTL)
    throws JMSException {

    if (this instanceof QueueSession)
      throw new
        javax.jms.IllegalStateException("Cannot create DurableSubscriber from a QueueSession");

    if (isClosing())
      throw createClosedException();

    if (topic == null)
      throw new
        InvalidDestinationException(prAccessor.getString("DEST_T_NULL"));

    if(topic.getTopicName().startsWith(temporaryTopicPrefix))
      throw JMSExceptionUtil.createJMSSecurityException(prAccessor.getString("TEMPORARY_TOPIC_INVALID_DURABLE_SUBSCRIPTION"),null);

    jconnection.checkPersistence("createDurableSubscriber");
    return new DurableSubscriber(jconnection, this, name, topic, selector, noLocal, durableTTL);
  }

  /**
   * Disables flow control on this session's connection.
   */
  public final void setFlowControlDisabled(boolean flag) {
    zConnection.setFlowControlDisabled(flag);
  }

  /**
   *  This method sets if durable messages are sent on the durable
   *  message order.
   */
  public final void setDurableMessageOrder(boolean flag) {
    this.durableMessageOrder = flag;
        durableMessageOrderSet = true;
  }

  /**
   *  This method returns if the durable messages are sent on the
   *  durable message order.
   */
  public final boolean getDurableMessageOrder() {
    // The session value takes effect only after setDurableMessageOrder has been called. Until then
    // the connection default is used.
    if(durableMessageOrderSet)
      return durableMessageOrder;

    return jconnection.getDefaultDurableMessageOrder();
  }

  /**
   *  This method tells whether the flag was set on this session.
   */
  public final boolean useTopicSessionDurableMessageOrder() {
    return this.durableMessageOrderSet;
  }

  /**
   * Sets the flow-to-disk mode of this session; values above 2 are ignored.
   */
  public void setFlowToDisk(int mode) {
        // Any value up to 2 is stored, negatives included. The constructor seeds it from the
        // connection.
        if (mode <= 2)
            this.flowToDisk = mode;
  }    

  /**
   * Returns the flow-to-disk mode of this session.
   */
    public int getFlowToDisk() {
        return flowToDisk;
    }


  /**
   * Perform a safe test to see if a destination is being used.
   */
  protected void checkDestinationInUse(Destination dest) throws JMSException {
    String name = null;
    if(dest==null || isClosing())
      return;

    if(dest instanceof javax.jms.Queue)
      name = ((javax.jms.Queue)dest).getQueueName();
    else
      name = ((javax.jms.Topic)dest).getTopicName();

    Enumeration e = ((Vector)consumers.clone()).elements ();

    while (e.hasMoreElements ()) {
      MessageConsumer mc = (MessageConsumer) e.nextElement ();
      // Closing consumers, closing subscribers and closed browsers do not count as users.
      if(mc.isClosing())
        continue;
      if(mc instanceof QueueReceiver) {
        // A receiver whose getQueue throws IllegalStateException is skipped.
        try {
          String mname = ((QueueReceiver)mc).getQueue().getQueueName();
          if(name.equals(mname))
            throw new JMSException("A MessageConsumer is still active for "+name);
        }
        catch(javax.jms.IllegalStateException ise) {
          // don't care
        }
      }
      else if(mc instanceof TopicSubscriber) {
        String mname = ((TopicSubscriber)mc).getTopic().getTopicName();
        if(name.equals(mname))
            throw new JMSException("A MessageConsumer is still active for "+name);
      }
    }

    Enumeration subscriberEnum = ((Hashtable)durableSubscribers.clone()).elements ();
    while (subscriberEnum.hasMoreElements ()) {
      DurableSubscriber sub = (DurableSubscriber) subscriberEnum.nextElement ();
      if(sub.isClosing())
        continue;
      String tname = sub.getTopic().getTopicName();
      if(name.equals(tname))
        throw new JMSException("A DurableSubscriber is still active for "+name);
    }

    Enumeration browserEnum = ((Vector)browsers.clone()).elements ();
    while (browserEnum.hasMoreElements ()) {
      QueueBrowser browser = (QueueBrowser) browserEnum.nextElement ();
      if(browser.isClosed())
        continue;
      String qname = browser.getQueue().getQueueName();
      if(name.equals(qname))
        throw new JMSException("A QueueBrowser is still active for "+name);
    }
  }

  /**
   * This method set the delivery thread flag
   */
  static boolean setDeliveryThreadExited(Session session, boolean threadExited) {
    // Returns the value just stored.
    return session.threadExited = threadExited;
  }

  /**
   * Signals the delivery of the given session to stop.
   */
  static void signalStopFor(Session session) {
    session.signalStop();
  }
}
