/*
 * Supplies the SSL package's table of message texts, each kept under a string key as a
 * TranslatableString, and returns it through getContents. prAccessor loads this class by its full
 * name, first with ResourceBundle.getBundle and, if that throws, by reflective instantiation with
 * Class.forName(...).newInstance(), which works because the class keeps the public no-argument
 * constructor it gets by default. prAccessor.getString then asks the loaded object for a key with
 * getTranString. If the lookup throws, or the bundle could not be loaded, the caller gets the key
 * string itself back, for example "STR004" instead of its text.
 */
package progress.message.net.ssl;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

///////////////////////////////////////////////////////////////////////////////
//   Class name:   prBundle
//
/**
 * Contains text and description for error and exception strings.
 *
 * prAccessor is a wrapper for these messages to fail gracefully.
 */

public class 	prBundle extends ProgressResources
{
    /**
     * Package-private instance field that each new prBundle gets as 1.0; nothing in this class
     * reads or changes it, so its value comes only from this initializer or from other code in the
     * package.
     */
    double revision = 1.0;
    /**
     * Package-private and never assigned here, so it stays null on every instance unless other
     * code in the package sets it; getContents does not consult it, and the same table is returned
     * whatever it holds.
     */
    Locale locale;

    /**
     * Each row pairs a key with a TranslatableString built from the English text, a second string,
     * a double, an empty string and a boolean, and every row here passes them in that order. A
     * text containing {0}, such as "Caught exception: {0}", marks a place for one argument in the
     * java.text.MessageFormat pattern style. Several texts end in ": " or a bare space, so a value
     * appended directly after them stays apart from the words; trimming that space would run the
     * appended value into the message. A new message needs a row here, because a key missing from
     * this table leads prAccessor.getString back to returning the raw key. The final modifier only
     * fixes the array reference, so its rows and cells can still be written to.
     */
    static final Object[][] CONTENTS =
    {
          { "STR001", new TranslatableString("Unable to register trusted CA certificate(s) or trust decider to verify the broker certificate",
                                             "ProgressSslSocket",
                                             124.00,
                                             "",
                                             true)
          },
          { "STR002", new TranslatableString("Unable to locate SSL Provider class ",
                                             "ProgressSslSocketFactory",
                                             60.00,
                                             "",
                                             true)
          },
          { "STR003", new TranslatableString("Caught exception: {0}",
                                             "ProgressSslSocketFactory",
                                             41.00,
                                             "",
                                             true)
          },
          { "STR004", new TranslatableString("Unable to load SSL provider class {0}",
                                             "ProgressSslSocketFactory",
                                             62.00,
                                             "",
                                             true)
          },
          { "STR005", new TranslatableString("SSL Provider class {0} has been loaded successfully",
                                             "ProgressSslSocketFactory",
                                             74.00,
                                             "",
                                             true)
          },
          { "STR006", new TranslatableString("Unable to install trusted CAs for client authentication",
                                             "ProgressSslServerSocket",
                                             124.00,
                                             "",
                                             true)
          },
          { "STR007", new TranslatableString("Unable to install certificate or private key",
                                             "ProgressSslServerSocket",
                                             60.00,
                                             "",
                                             true)
          },
          { "STR008", new TranslatableString("Unable to install cipher suites: ",
                                             "ProgressSslServerSocket",
                                             60.00,
                                             "",
                                             true)
          },
          { "STR009", new TranslatableString("Invalid proxy port: ",
                                             "ProgressSslSocket",
                                             24.00,
                                             "",
                                             true)
          },
          { "STR010", new TranslatableString("Unable to accept new connection to the SSL Server Socket: ",
                                             "ProgressSslSocket",
                                             59.00,
                                             "",
                                             true)
          },
  
          { "LDAP_CONFIG_ERROR_NO_USER_PASSWORD", new TranslatableString("Neither user nor password can be null if LDAP authentication type is SIMPLE: ",
	                                                                 "LDAPCRLStore",
                                                                         80.00,
                                                                         "",
                                                                         true)
          },
          { "LDAP_SERVER_INFO_CONNECTING",        new TranslatableString("Connecting to LDAP server ",
                                                                         "LDAPCRLStore",
                                                                         48.00,
                                                                         "",
                                                                         true)
          },
          { "LDAP_SERVER_INFO_CONNECT_ERROR",     new TranslatableString("Failed to connect to LDAP server ",
                                                                         "LDAPCRLStore",
                                                                         48.00,
                                                                         "",
                                                                         true)
          },
          { "LDAP_SERVERS_UNREACHABLE_ERROR",     new TranslatableString("LDAP server(s) unreachable ",
                                                                         "LDAPCRLStore",
                                                                         48.00,
                                                                         "",
                                                                         true)
          },
          { "CRLS_NOT_AVAILABLE_ERROR",           new TranslatableString("Unable to retrieve CRL(s) from LDAP server(s) ",
                                                                         "CRLStore",
                                                                         48.00,
                                                                         "",
                                                                         true)
          },
          { "CRL_CHECKING_ENABLED",               new TranslatableString("CRL checking enabled",
                                                                         "LDAPCRLStore",
                                                                         32.00,
                                                                         "",
                                                                         true)
          },
          { "CERTIFICATE_REVOKED",                new TranslatableString("Connection rejected: revoked certificate ",
                                                                         "CRLCertStatus",
                                                                         32.00,
                                                                         "",
                                                                         true)
          },
          { "CACHED_CRL_EXPIRED",                 new TranslatableString("Connection rejected: cached CRL expired ",
                                                                         "CRLCertStatus",
                                                                         32.00,
                                                                         "",
                                                                         true)
          },
          { "CRL_UPDATING",                 new TranslatableString("Loading CRL from ",
                                                                         "MemoryDB",
                                                                         48.00,
                                                                         "",
                                                                         true)
          },
          { "CRL_UPDATE_ERROR",                 new TranslatableString("Failed to retrieve CRL from ",
                                                                         "MemoryDB",
                                                                         48.00,
                                                                         "",
                                                                         true)
          },
          { "CRL_EXPIRED_ERROR",                 new TranslatableString("Expiring cached CRL issued by ",
                                                                         "MemoryDB",
                                                                         48.00,
                                                                         "",
                                                                         true)
          }
    };

     /**
      * Returns two dimensional array containing unique keys and
      * associated translatable strings. 
      * @return the text and description string table
      */
     public Object[][] getContents() {
 	// Hands back the one static array shared by all instances rather than a copy, so every call on
 	// any prBundle gets the same object, and a caller that writes into it changes the messages
 	// that every later lookup sees.
 	return CONTENTS;
     }
}
