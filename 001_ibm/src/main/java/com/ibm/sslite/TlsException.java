package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;

/**
 * <code>TlsException</code> is thrown by the TLS classes. It carries
 * a reason code, an alert code and the exception that caused it,
 * if any.
 */
public class TlsException extends IOException {

	public static final int CODE_10 = 10;

	public static final int CODE_20 = 20;

	public static final int CODE_21 = 21;

	public static final int CODE_22 = 22;

	public static final int CODE_30 = 30;

	public static final int CODE_40 = 40;

	public static final int CODE_41 = 41;

	public static final int CODE_42 = 42;

	public static final int CODE_43 = 43;

	public static final int CODE_44 = 44;

	public static final int CODE_45 = 45;

	public static final int CODE_46 = 46;

	public static final int CODE_47 = 47;

	public static final int CODE_48 = 48;

	public static final int CODE_49 = 49;

	public static final int CODE_50 = 50;

	public static final int CODE_51 = 51;

	public static final int CODE_60 = 60;

	public static final int CODE_70 = 70;

	public static final int CODE_71 = 71;

	public static final int CODE_80 = 80;

	public static final int CODE_90 = 90;

	public static final int CODE_1 = 1;

	public static final int CODE_2 = 2;

	public static final int CODE_3 = 3;

	public static final int CODE_4 = 4;

	/** Holds the reason code. */
	public int reason;

	/** Holds the alert code. */
	public int alert;

	/** If not null holds the exception that caused this one. */
	public Exception exception;

	/** An object associated with the connection. */
	public Object correlator;

	/** The peer IP address. */
	public InetAddress peer;

	/** Creates an exception with all codes left at their defaults.
	*/
	public TlsException () {
	}

	/** Builds a TLS exception including a reason code,
	 * an alert code and any Exception that occurred in the
	 * Java system. This last parameter can be null
	 */
	TlsException (int reason, int alert, Exception exception) {
		this.reason = reason;
		this.alert = alert;
		this.exception = exception;
	}

	/** Returns a human readable representation of this exception.</br>
	 * The string includes the reason code, the alert code and the exception.
	 */
	public String getMessage () {
		StringBuffer buf = new StringBuffer (decodeString (""));
		buf.append (reason);
		buf.append (decodeString (""));
		buf.append (alert);
		buf.append (decodeString (""));
		buf.append (exception);
		return buf.toString ();
	}

    private static String decodeString (String str) {
		char[] strC = str.toCharArray();
		int len = strC.length;
		int i = 0;
		while (i < len) {
			int x;
			switch (i % 5) {
			case 0:
				x = 100; // d
				break;
			case 1:
				x = 17;
				break;
			case 2:
				x = 105; // i
				break;
			case 3:
				x = 71; // G
				break;
			default:
				x = 3;
				break;
			}
			strC[i] = (char)(strC[i] ^ x);
			i++;
		}
		return new String (strC);
	}
}
