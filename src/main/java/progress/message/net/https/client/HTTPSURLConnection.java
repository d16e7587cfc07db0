/*
 * Sends one HTTP/1.0 request over an SSL socket and parses the reply's status line and headers,
 * for a URLConnection that accepts only GET and POST. Request headers and any POST body are
 * collected first. Calling getInputStream, or a header getter before connecting, runs connect,
 * which reuses a matching idle socket from a static pool shared by all instances or opens a new
 * one. It then writes the request, reads the response, and follows 3xx redirects and a 100 reply.
 * Each instance works on its own clone of the system properties, which holds the proxy and
 * X-HTTPS- settings; markSSLSocketAvailable hands the socket back to the pool, while disconnect
 * closes it.
 */
package progress.message.net.https.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import progress.message.net.ISocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.https.Handler;
import progress.message.zclient.SessionConfig;

public final class HTTPSURLConnection extends URLConnection
{
  /**
   * Both flags are false here; they only gate diagnostic printing to standard output.
   */
  private static boolean debug = false;
  private static boolean traceErrors = false;

  /**
   * Byte values compared against the raw bytes readLine takes from the socket.
   */
  private static int LF = 0x0a;
  private static int CR = 0x0d;
  private static int SPACE = 0x20;
  private static byte[] CRLF = "\r\n".getBytes();
  private static byte[] HTTP_1_0_BYTES = "HTTP/1.0".getBytes();;

  private Vector headerKeys = null;
  private Hashtable headerMap = null;
  private Hashtable requestProperties = null;
  private Boolean keepAlive = Boolean.TRUE;
  
  /**
   * Pool of SocketHolders shared by every instance; every access synchronizes on the vector
   * itself. connect removes each holder it tries to reuse, and markSSLSocketAvailable adds one
   * back.
   */
  private static Vector idleSockets = new Vector();
  /**
   * Holder of the socket this connection is using; connect sets it, and markSSLSocketAvailable and
   * disconnect clear it.
   */
  private SocketHolder holder = null;

  private int responseCode = 0;
  private String responseMessage = "";

  /**
   * Collects a POST body written before connecting; getOutputStream creates it and flushOutput
   * writes it to the socket.
   */
  private ByteArrayOutputStream outputBuffer = null;
  protected InputStream socketInput = null;
  protected OutputStream socketOutput = null;
  private byte[] buffer = new byte[512];
  private int bufferLength = 0;

  private String requestMethod = "POST";
  
  private static boolean propertiesLoaded = false;
  private static Properties systemProperties = System.getProperties(); 
  /**
   * The constructor replaces this with a clone of systemProperties, so the changes made by
   * initProxySettings and handleHttpsProperty stay out of the shared system properties.
   */
  private Properties connectionProperties = System.getProperties();
  
  /* 
   * Set to "true" only if a tunneling proxy host is already
   * configured or any of the http/https proxy settings are
   * found in the connection properties.
   */
  private boolean proxyEnabled = false;
  /**
   * Used by handleRedirect to parse absolute https locations, so the new URL keeps this package's
   * handler.
   */
  private static URLStreamHandler handler = new Handler();

  /**
   * The only properties SocketHolder compares when deciding whether an idle socket was opened with
   * the same SSL settings as a new connection.
   */
  static String[] sslPropertyNames = { 
      "SSL_CIPHER_SUITES",
      "SSL_CERTIFICATE_CHAIN",
      "SSL_PRIVATE_KEY",
      "SSL_CA_CERTIFICATES_DIR" };  
  
  private void initProxySettings()
  { 
    Object value = null;
    /*
     * Evaluate the properties to see if proxy settings have
     * been specified and store them in our properties with
     * TUNNELING_PROXY_* names.
     * NOTE that both http.proxy* and https.proxy* properties
     * are accepted; https settings take precedence.
     */
    if( connectionProperties.get("TUNNELING_PROXY_HOST") == null)
    {
      // check for http settings.
      String host = (String) connectionProperties.get("http.proxyHost");
      if (host != null)
      {
        connectionProperties.put("TUNNELING_PROXY_HOST", host);
        String port = (String) connectionProperties.get("http.proxyPort");
        if (port != null)
        {
          connectionProperties.put("TUNNELING_PROXY_PORT", port);
        }
        proxyEnabled = true;
      }
      
      // check for https settings.
      host = (String) connectionProperties.get("https.proxyHost");
      // Example: with http.proxyHost=a, http.proxyPort=80 and https.proxyHost=b but no
      // https.proxyPort, the result is TUNNELING_PROXY_HOST=b and TUNNELING_PROXY_PORT=80, because
      // the https branch overwrites only the keys it finds.
      if (host != null)
      {
        connectionProperties.put("TUNNELING_PROXY_HOST", host);
        String port = (String) connectionProperties.get("https.proxyPort");
        if (port != null)
        {
          connectionProperties.put("TUNNELING_PROXY_PORT",port);
        }
        proxyEnabled = true;
      }
    }
    else proxyEnabled = true;
  }

  /**
   * Loads the broker's connection properties into the shared
   * system properties, once, when running inside the broker.
   */
  static void loadBrokerProperties()
  {
    // Locking the shared properties object lets only one thread run the load; the flag check
    // inside the lock stops a second run.
    synchronized( systemProperties)
    {
      // Could be done already by another thread. 
      if( propertiesLoaded)
      {
        return;
      }

      // Outside the broker nothing is loaded and the flag stays false, so the check repeats on
      // every call.
      if( SessionConfig.IN_BROKER)
      {
        try
        {
          // Reflection calls the static Config.getConnectionProperties(Hashtable) with the shared
          // properties. Any failure is swallowed and the flag is still set, so the load is not
          // retried.
          Class progressConfig = Class.forName( "progress.message.broker.Config");
          java.lang.reflect.Method getConnectionProperties = progressConfig.getMethod("getConnectionProperties",
            (hashtableClass == null ? (hashtableClass = classForName("java.util.Hashtable")) : hashtableClass) );
          getConnectionProperties.invoke( null, systemProperties );
        }
        catch( Exception ignored)
        {
        }
        propertiesLoaded = true;
      }
    }
  }
  
  /*
   * Initializes this connection's properties as a clone of
   * the shared system properties, then applies proxy settings.
   */
  void initProperties()
  {
    // Order matters: broker properties are loaded before the clone is taken, and proxy settings
    // then go into the clone, not into the shared object.
    loadBrokerProperties();
    connectionProperties = (Properties) systemProperties.clone();
    initProxySettings();
  }
  
  public HTTPSURLConnection( URL url) throws IOException
  {
    super( url);
    if( debug)
    {
      System.out.println("Creating a new HTTPSURLConnection: url = " + url);
    }
    initProperties();
    headerKeys = new Vector();
    headerMap = new Hashtable();
    requestProperties = new Hashtable();
    String host = url.getHost(); 
    // include port number, if it was specified.
    if( url.getPort() > 0)
    {
        host = url.getHost() + ":" + url.getPort();
    }
    requestProperties.put("Host", host);
  }

  public synchronized void connect() throws IOException
  {
    // While both streams exist, calling connect again does nothing.
    if( socketOutput == null || socketInput == null) 
    {
      Enumeration elms=null;
      SocketHolder holder = null;
      ISocket socket = null;
      
      synchronized(idleSockets)
      {
        elms = idleSockets.elements();
        while(elms.hasMoreElements())
        {
          holder = (SocketHolder)elms.nextElement();

          if( debug)
          {
            System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(): " +
              "checking for existing " + url + " socket: available = " +
              holder.isAvailable() + " holder.URI = " + holder.getUri());
          }
          // A holder is reused only if it is flagged available and was opened for an equal URL
          // with the same four SSL properties.
          if( holder.isAvailable() 
              && holder.matches( this) )
          {
            // A holder examined here leaves the pool whether or not it proves usable, so a dead
            // socket is not tried twice; the search stops at the first working one.
            socket = holder.getSocket();
            try 
            {
              // If the socket is no longer usable, the following line
              // will fail and we will go create a new one.
              socket.getOutputStream().flush();
              holder.setAvailable(false);
              if( debug || traceErrors) 
              {
                System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(): Reusing existing " +
                  "SSLSocket:" + holder.getUri().toExternalForm());
              }
              // save the holder in our instance to be used later on.
              this.holder = holder;
            } 
            catch(Exception e) 
            {
              if( debug || traceErrors) 
              {
                System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(); Cannot reuse this " + holder.getUri() +
                    " SSLSocket " + e.getMessage());
              }
              // allocate a new socket.
              socket = null;
              this.holder = null;
            }
            finally
            {
              // in all cases, remove it from the vector.
              idleSockets.removeElement(holder);
            }
            if( socket != null)
            {
              break;
            }
          }
        } // while
      } // synchronized
        
      if( socket == null) 
      {
        if( debug || traceErrors) 
        {
          System.out.println("HTTPS_DEBUG: HTTPSURLConnection.connect(): Creating SSLSocket for " + url);
        }
        // A new socket gets its own holder, marked busy, and joins the pool only when
        // markSSLSocketAvailable is called.
        socket = createSocket(url);
        // Create a holder for the new socket.
        SocketHolder newHolder = new SocketHolder(this, socket, url, connectionProperties);
        newHolder.setAvailable(false);
        this.holder = newHolder;
      }

      // get the streams to read and write.
      socketInput = socket.getInputStream();
      socketOutput = socket.getOutputStream();
      // The connected flag lets getInputStream and the header getters skip sending the request
      // again, and makes getOutputStream return the socket stream.
      connected = true;
    }    
  }

  private ISocket createSocket(final URL url) throws IOException
  {
    ProgressSocketFactory factory = 
      ProgressSocketFactory.getFactory(ProgressSocketFactory.SSL);
    // A URL without an explicit port (getPort() is -1) falls back to the URL's default port.
    return factory.createProgressSocket(null, url.getHost(),
      url.getPort() < 0 ? url.getDefaultPort() : url.getPort(), connectionProperties);
  }

  public void disconnect()
  {
    // Nothing is done unless connect has run since the last disconnect.
    if( !connected ) return;
    
    try
    {
      if( socketOutput != null ){ socketOutput.close();}
      if( socketInput != null ){ socketInput.close();}
    }
    catch (IOException ioe)
    {
      ; // do nothing
    }
    
    try
    {
      if( holder != null )
      {
        if( traceErrors)
        {
          System.out.println("HTTPS_DEBUG: closing socket for " + holder.getUri());
        }
        // The socket itself is closed, and holder is cleared below, so a later
        // markSSLSocketAvailable finds no holder and adds nothing to the pool.
        holder.getSocket().close();
      }
    }
    catch (Exception ignore)
    {
      ; // do nothing
    }
    finally
    {
      // This reset runs even if closing failed, so a later getInputStream opens a connection
      // afresh and reads new headers.
      socketOutput = null;
      socketInput = null;
      connected = false;
      holder = null;
      headerKeys.clear();
      headerMap.clear();
    }
  } // disconnect
  
  /**
   * Returns the socket to the shared pool for a later connection with the same URL and SSL
   * settings, and detaches it from this one. A second call adds nothing, because holder is null by
   * then.
   */
  public void markSSLSocketAvailable()
  {
    if( holder != null)
    {
      holder.setAvailable( true);
      synchronized( idleSockets)
      {
        idleSockets.addElement( holder);
      }
    }
    holder = null;
  }
  
  public boolean usingProxy()
  {
    return proxyEnabled;
  }

  public final InputStream getInputStream() throws IOException
  {
    // The whole exchange runs once per connection, in this order: request line, headers, buffered
    // body, then the reply's status line and headers, after which redirects and a 100 reply are
    // handled.
    if( !connected)
    {
      // get a socket connection if we do not have one.
      connect();

      writeRequestLine();
      writeRequestHeaders();
      flushOutput();
      
      readResponseCode();
      readResponseHeaders();
      handleRedirect();
      handle100Continue();
    }
    
    // With doInput false the request is still sent, but no stream is returned.
    if( doInput)
    {
      return socketInput;
    }
    
    return null;
  }

  private void handle100Continue() throws IOException
  {
    if( responseCode != 100)
    {
      return;
    }
    
    // answer the 100 (Continue) response with a single zero byte
    byte[] b = {0};
    // After the extra byte, the real status line and headers are read, so responseCode reflects
    // the final answer.
    socketOutput.write(b);
    
    // read the original request response...
    readResponseCode();
    readResponseHeaders();
  }

  /**
   * For a 3xx with a location header, https targets are parsed with this package's handler and
   * others against the current URL, so a relative location keeps its handler. The state is then
   * reset and the request is sent again to the new URL. A location that is no URL, or a failure of
   * that request, is thrown.
   */
  private void handleRedirect() throws IOException
  {
    // Any 3xx reply with a location header is followed, and each hop reruns the whole exchange
    // through the recursive getInputStream call.
    if( responseCode >= 300 &&
        responseCode < 400 )
    {
      String newURL = getHeaderField("location");
      if( newURL == null)
      {
        // A 3xx reply without a location header stays as the final response.
        return;
      }
      try
      {
        if (newURL.regionMatches(true,0,"https",0,5))
        {
          url = new URL(null, newURL, handler);
        }
        else {
          url = new URL(url, newURL);
        }
      }
      catch (Exception e)
      {
        throw new IOException("Cannot follow the redirect to " + newURL + ": " + e.getMessage());
      }

      try
      {
        socketInput.close();
        socketOutput.close();
      }
      catch (IOException e)
      {
      }

      // Clearing connected and both streams makes connect look for a socket again, from the pool
      // or new, for the new url. Clearing the header tables keeps the old reply's headers from
      // mixing with the new ones.
      connected = false;
      socketInput = null;
      socketOutput = null;
      headerKeys.clear();
      headerMap.clear();
      this.getInputStream();
    }
  } // handleRedirect


  public final OutputStream getOutputStream() throws IOException
  {
    if( !connected )
    {
      if( !doOutput )
      {
        throw new ProtocolException("Cannot write to a URLConnection if doOutput == false");
      }
      // Asking for a body stream forces the method to POST, even if GET was set.
      if (!getRequestMethod().equals("POST"))
      {
        setRequestMethod("POST");
      }
      // Repeated calls before connecting return the same buffer, so the writes add up.
      if( outputBuffer == null)
      {
        outputBuffer = new ByteArrayOutputStream(512);
      }
      return outputBuffer;
    }
    else
    {
      // After connecting, the socket stream itself is returned, and writes no longer pass through
      // the buffer.
      return socketOutput;
    }
  }

  private void writeRequestLine() throws IOException
  {
    String file = url.getFile();
    if( file == null || file.length() == 0){ file = "/";}
    String cmd = getRequestMethod() + " " + file + " HTTP/1.0";
    try
    {
      socketOutput.write(cmd.getBytes());
      socketOutput.write(CRLF);
    }
    catch( IOException ioe)
    {
      // lets retry this command. 
      if( traceErrors) 
      {
        System.out.println("HTTPS_DEBUG: Failed to send the http command - " + cmd);
      }
      // If a write fails, the holder's socket is replaced by a new one and the line is sent once
      // more; a second failure reaches the caller.
      synchronized( this )
      {
        ISocket socket = createSocket(url);
        try{ holder.getSocket().close();}catch(Exception ignored){}
        holder.setSocket( socket);
        socketInput = socket.getInputStream();
        socketOutput = socket.getOutputStream();
        // retry the request.
        socketOutput.write(cmd.getBytes());
        socketOutput.write(CRLF);
      }
    }
  } // writeRequestLine

  private void writeRequestHeaders() throws IOException
  {
    // Each property is written as Name: value plus CRLF, in the Hashtable's own order; the final
    // bare CRLF ends the header block.
    Enumeration keys = requestProperties.keys();
    String key = null; 
    String cmd = null;

    while( keys.hasMoreElements() )
    {
      key = (String)keys.nextElement();
      cmd = key + ": " + requestProperties.get(key);
      socketOutput.write(cmd.getBytes());
      socketOutput.write(CRLF);
    }
    socketOutput.write(CRLF);
  }
  
  /**
   * The body is kept after sending, so a request sent again to a redirect target carries it too.
   */
  private void flushOutput() throws IOException
  {
    // Nothing is sent unless doOutput is on and getOutputStream was called before connecting.
    if( !doOutput || outputBuffer == null)
    {
      return;
    }
    outputBuffer.writeTo(socketOutput);
    socketOutput.flush();
  }

  private void readResponseCode() throws IOException
  {
    String responseLine = readLine();
    if( debug)
    {
      System.out.println("HTTPS_DEBUG: in readResponseCode - responseLine = " + responseLine );
    }
    // Example: in HTTP/1.0 200 OK the first space is at 8, so the code is the characters at 9 to
    // 11, giving 200, and the message starts at 13, giving OK. A reply with no message text leaves
    // responseMessage as it was.
    int pos1 = responseLine.indexOf(" ");
    String response = responseLine.substring(pos1 + 1, pos1 + 4);
    try
    {
      responseCode = Integer.parseInt(response);
    }
    catch( NumberFormatException nfe)
    {
      // A status code that isn't a number is reported as an IOException.
      throw new IOException("Could not read response code: "+nfe.getMessage());
    }
    if( responseLine.length() > pos1+5)
    {
      responseMessage = responseLine.substring(pos1+5).trim();
    }
    if( debug)
    {
      System.out.println("HTTPS_DEBUG: in readResponseCode - responseCode = " + responseCode +
                         " responseMessage = " + responseMessage );
    }
  } // readResponseCode;

  /**
   * Reads until the empty line that ends the headers. Names are stored lowercased, values as sent.
   */
  private void readResponseHeaders()throws IOException
  {
    String line = null;
    // The loop stops at the first empty line, where readLine returns null.
    while( ((line = readLine()) != null) )
    {
      if( debug)
      {
        System.out.println("HTTPS_DEBUG: in readResponseHeaders - line = " + line );
      }
      int pos = line.indexOf(":");
      String key = line.substring(0, pos).toLowerCase();
      String value = (line.substring(pos+1)).trim();
      // A repeated name adds a key entry each time, but the map keeps only the last value, so
      // every index for that name returns the last value.
      headerKeys.addElement(key);
      headerMap.put(key,value);
    }
  }

  private String readLine() throws IOException
  {
    int ch = 0;
    StringBuffer sb = new StringBuffer();
    // Reads one byte at a time, so nothing past the line end is taken from the stream. Each byte
    // becomes one char, and CR is dropped, so CRLF and a bare LF both end a line.
    while( (ch=socketInput.read()) != LF )
    {
      if( ch == -1)
      {
        if( debug || traceErrors)
        {
          System.out.println("HTTPS_DEBUG: Failed to read the response - connection reset by the peer.");
        }
        // Reaching end of stream before LF is an error, reported with the characters read so far.
        throw new IOException("Failed to read the response - connection reset by the peer, " +
              "bytes read = " + sb.toString());
      }
      if (ch!=CR)
        sb.append( (char)ch );
    }

    // An empty line yields null, which is how readResponseHeaders finds the end of the header
    // block.
    return (sb.length() <= 0 ? null : sb.toString());
  }

  public final void setRequestMethod(String method) throws ProtocolException
  {
    // The check ignores case, but the method is stored as given, so a method set as get is written
    // in lower case on the request line.
    if( !(method.equalsIgnoreCase("POST")) && !(method.equalsIgnoreCase("GET")))
    {
      throw new ProtocolException("Invalid HTTP method: " + method);
    }
    
    requestMethod = method;
  }
  
  public final String getHeaderField( String key)
  {
    // Asking for a header before connecting sends the request. An I/O failure is only printed, and
    // the lookup then uses whatever headers were read.
    if( !connected )
    {
      try
      {
        getInputStream();
      }
      catch( IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    
    // Names are looked up lowercased to match readResponseHeaders, so Content-Type and
    // content-type find the same value.
    return (String)headerMap.get( key.toLowerCase() );
  }

  public final String getHeaderField(int n)
  {
    String val = null;
    String key = getHeaderFieldKey(n);
    if( key != null)
    {
      val = getHeaderField( key );
    }
    
    return val;
  }

  public final String getHeaderFieldKey(int n)
  {
    String key = null;
    
    // Indices at or past the number of headers read give null.
    if( n < headerKeys.size() )
    {
      key = (String)headerKeys.elementAt(n);
    }
    
    return key;  
  }

  public final long getHeaderFieldDate( int n, long defval)
  {
    String dateStr = getHeaderField(n);
    try
    {
      if( dateStr != null)
      {
        // The pattern expects the weekday, day, month name, year, time and zone; a missing or
        // unparsable value returns defval.
        return (new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z")
            .parse(dateStr)).getTime();
      }
    }
    catch(ParseException pe)
    {
      ; // just ignore
    }
    
    return defval;
  }

  public final long getHeaderFieldDate(String key, long defval)
  {
    String dateStr = getHeaderField( key.toLowerCase() );
    try
    {
      if( dateStr != null)
      {
        return (new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z")
            .parse(dateStr)).getTime();
      }
    }
    catch(ParseException pe)
    {
      ; // just ignore
    }
    
    return defval;
  }
  
  public final int getHeaderFieldInt(int n, int defval)
  {
    int val = defval;
    String strNum = getHeaderField(n);
    
    if( strNum != null)
    {
      try
      {
        // Example: a value of 42 gives 42, while abc gives defval.
        val = Integer.parseInt(strNum);
      }
      catch( NumberFormatException ne)
      {
        val = defval;
      }
    }
    
    return val;
  }

  public final int getHeaderFieldInt(String key, int defval)
  {
    int val = defval;
    String strNum = getHeaderField( key.toLowerCase());
    
    if( strNum != null)
    {
      try
      {
        val = Integer.parseInt(strNum);
      }
      catch( NumberFormatException ne)
      {
        val = defval;
      }
    }
    
    return val;
  }

  public final String getContentEncoding()
  {
    return getHeaderField("Content-Encoding");
  }

  public final int getContentLength()
  {
    // -1 means the reply had no Content-Length that parses as an int.
    int rsltLength = getHeaderFieldInt("Content-Length", -1);

    if( debug)
    {
      System.out.println("HTTPS_DEBUG: getContentLength returning " + rsltLength);
    }

    return rsltLength;
  }

  public final String getContentType()
  {
    return getHeaderField("Content-Type");
  }

  public final long getDate()
  {
    String dateStr = getHeaderField("Date");
    try
    {
      if( dateStr != null)
      {
        return (new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z")
            .parse(dateStr)).getTime();
      }
    }
    catch(ParseException pe)
    {
      ; // just ignore
    }
    
    // Returns 0 when Date is missing or can't be parsed.
    return 0;
  }

  public final long getLastModified()
  {
    String dateStr = getHeaderField("Last-Modified");
    
    try
    {
      if( dateStr == null)
      {
        return 0;
      }
      return (new SimpleDateFormat ("EEE, d MMM yyyy HH:mm:ss z")).parse(dateStr).getTime();
    }
    catch( ParseException e)
    {
      if( debug)
      {
        System.out.println("Failed parsing date ((" + dateStr + ")).");
      }
      // Unlike getDate, a parse failure here also prints a stack trace before returning 0.
      e.printStackTrace();
    }
    
    return 0;
  }
   
   //
   // Returns the HTTP request method for this connection (e.g. POST).
   // @return String containing the HTTP request for the connection.
   //
   public final String getRequestMethod()
   {
      return requestMethod;
   }

   //
   // Returns the HTTP response code for this connection (e.g. 200).
   //
   // @return int, the returned HTTP code.
   //
   public final int getHTTPResponseCode()
   {
      return( responseCode );
   }

   //
   // Returns the HTTP response message for this connection (e.g. OK).
   // @return String containing the HTTP reponse message.
   //
   public final String getHTTPResponseMessage()
   {
      return( responseMessage );
   }
   
   public final void setRequestProperty(String name, String value)
   {
     // Names starting with X-HTTPS- are not sent as headers but set SSL properties in this
     // connection's clone. createSocket and the pool match read that clone, so these must be set
     // before connect to have any effect.
     if (!handleHttpsProperty(name, value)) {
       requestProperties.put(name, value);
     }
   }

   private boolean handleHttpsProperty(String name, String value) {
     // Every X-HTTPS- name returns true, so an unrecognized one is neither sent nor stored.
     if (!name.toUpperCase().startsWith("X-HTTPS-")) {
       return false;
     }

     // now we check whether we support it
     if (name.equalsIgnoreCase("X-HTTPS-CipherSuites")) {
       connectionProperties.setProperty("SSL_CIPHER_SUITES",value);
     }
     else if (name.equalsIgnoreCase("X-HTTPS-ClientAuthCertificate")) {
       connectionProperties.setProperty("SSL_CERTIFICATE_CHAIN",value);
     }
     else if (name.equalsIgnoreCase("X-HTTPS-ClientAuthCertificateForm")) {
       connectionProperties.setProperty("SSL_CERTIFICATE_CHAIN_FORM",value);
     }
     else if (name.equalsIgnoreCase("X-HTTPS-PrivateKey")) {
       connectionProperties.setProperty("SSL_PRIVATE_KEY",value);
     }
     else if (name.equalsIgnoreCase("X-HTTPS-PrivateKeyPassword")) {
       connectionProperties.setProperty("SSL_PRIVATE_KEY_PASSWORD",value);
     }
     else if (name.equalsIgnoreCase("X-HTTPS-PrivateKeyForm")) {
       connectionProperties.setProperty("SSL_PRIVATE_KEY_FORM",value);
     }
     else if (name.equalsIgnoreCase("X-HTTPS-CACertificatePath")) {
       connectionProperties.setProperty("SSL_CA_CERTIFICATES_DIR",value);
     }
     
     return true;
   }
   
   public final String getRequestProperty(String name)
   {
     // Only plain request headers are stored here, so X-HTTPS- names return null.
     return (String) requestProperties.get( name);
   }
   
  /* 
   * Loads a class by name, turning a "ClassNotFoundException"
   * into a "NoClassDefFoundError".
   */
  static Class classForName(String clazz)
  {
    try
    {
      return Class.forName(clazz);
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
  
  // this is here to avoid making the url field public.
  static URL getUrl(HTTPSURLConnection httpsURLconnection )
  {
    // SocketHolder.matches reads this to compare a pooled socket's URL with this connection's.
    return httpsURLconnection.url;
  }
  
  // this is here to avoid making the connectionProperties field public.
  public static Properties getConnectionProperties(HTTPSURLConnection httpsURLConnection)
  {
    return httpsURLConnection.connectionProperties;
  }

  /**
   * Cache for the Hashtable class, filled on first use in loadBrokerProperties.
   */
  static Class hashtableClass;

}
