package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;

/**
* SslException provides information about an error on an SSL connection:
* a reason code, an alert code and an optional inner exception.
* @see SslSocket
*/
public class SslException extends IOException
{
    // Error codes.
    public static final int ALERT_UNEXPECTED_MESSAGE = 10;
    public static final int ALERT_BAD_RECORD_MAC = 20;
    public static final int ALERT_DECRYPTION_FAILED = 21;
    public static final int ALERT_RECORD_OVERFLOW = 22;
    public static final int ALERT_DECOMPRESSION_FAILURE = 30;
    public static final int ALERT_HANDSHAKE_FAILURE = 40;
    public static final int ALERT_NO_CERTIFICATE = 41;
    public static final int ALERT_BAD_CERTIFICATE = 42;
    public static final int ALERT_UNSUPPORTED_CERTIFICATE = 43;
    public static final int ALERT_CERTIFICATE_REVOKED = 44;
    public static final int ALERT_CERTIFICATE_EXPIRED = 45;
    public static final int ALERT_CERTIFICATE_UNKNOWN = 46;
    public static final int ALERT_ILLEGAL_PARAMETER = 47;
    public static final int ALERT_UNKNOWN_CA = 48;
    public static final int ALERT_ACCESS_DENIED = 49;
    public static final int ALERT_DECODE_ERROR = 50;
    public static final int ALERT_DECRYPT_ERROR = 51;
    public static final int ALERT_EXPORT_RESTRICTION = 60;
    public static final int ALERT_PROTOCOL_VERSION = 70;
    public static final int ALERT_INSUFFICIENT_SECURITY = 71;
    public static final int ALERT_INTERNAL_ERROR = 80;
    public static final int ALERT_USER_CANCELED = 90;
    // Error levels.
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    /**
    * Underlying Java exception or inner exception.
    */
    public Exception exception;
    /**
    *   the alert code of the SSL exception.
    */
    public int alert;
    /**
    *   the reason code for the SSL exception.
    */
    public int reason;
    /**
    * The user's correlator object for the connection.
    */
    public Object correlator;
    /**
    * The internet address of the peer for this exception.
    */
    public InetAddress peer;

    /**
    *   Zero-argument constructor for an SslException.
    */
    public SslException()
    {
    }

    SslException(int reason, int alert, Exception exception)
    {
        this.reason = reason;
        this.alert = alert;
        this.exception = exception;
    }

    // convert the exception to a string

    /**
    * Returns the text string for the exception, built from the reason,
    * the alert and the inner exception.
    */
    public String getMessage()
    {
        return new StringBuffer(unscramble(""))
            .append(reason)
            .append(unscramble(""))
            .append(alert)
            .append(unscramble(""))
            .append(exception)
            .toString();
    }

    private static String unscramble(String source) {
        char[] cs = source.toCharArray();
        int k = 0;
        // XOR each character with a key that repeats every five characters
        while (k < cs.length) {
            int key;
            switch (k % 5) {
                case 0 : key = '$'; break;
                case 1 : key = 'o'; break;
                case 2 : key = 'y'; break;
                case 3 : key = 29; break;
                default: key = 'T'; break;
            }
            cs[k] = (char)(cs[k] ^ key);
            k++;
        }
        return new String(cs);
    }
}
