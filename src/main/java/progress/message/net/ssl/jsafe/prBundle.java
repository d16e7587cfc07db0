package progress.message.net.ssl.jsafe;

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
    static final Object[][] CONTENTS =
    {
          { "STR001", new TranslatableString("No trusted CA certificates are configured (SSL_CA_CERTIFICATES_DIR or SSL_CA_CERTIFICATES)",
                                             "jsafeSSLClientControl",
                                             90.00,
                                             "",
                                             true)
          },
          { "STR003", new TranslatableString("Unable to load the certificate {0}: {1}",
                                             "jsafeSSLClientControl",
                                             48.00,
                                             "",
                                             true)
          },
          { "STR004", new TranslatableString("Unable to install the trust decider {0}: {1}",
                                             "jsafeSSLClientControl",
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
 	return CONTENTS;
     }
}
