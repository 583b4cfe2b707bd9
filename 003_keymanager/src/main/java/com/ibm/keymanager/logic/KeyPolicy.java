package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.i18n.ResourceLoader;

import java.util.Vector;

/**
 * Controls which items are read from the key file.
 * 
 * There are three modes to this class; open, restricted and selective. The
 * mode is chosen from a configuration value when the single instance is
 * created.
 * 
 * In open mode every item is allowed.
 * 
 * In restricted mode only the first item is allowed.
 * 
 * In selective mode the configuration value holds a list of item names. For
 * every name found among the known names that the mask covers, the mask entry
 * at the known position of that name is enabled and the name is added to the
 * accepted keys.
 */

public class KeyPolicy
{
	private static String[] strings =
	{
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars("")),
	decryptString(xorChars(""))
	};

	private final String traceClass = strings[3];
	private static int initCount = 0;
	private static boolean loaded = false;

	private String keyString = null;
	private String lastText = null;

	/** This is the list of item names accepted from the configuration. */
	public static Vector acceptedKeys = new Vector(20, 20);

	/** This is a zero length array. */
	public final static byte[]  emptyBlockA = {};
	/** This is a zero length array. */
	public final static byte[]  emptyBlockB = {};
	/** This is a zero length array. */
	public final static byte[]  emptyBlockC = {};

	/** supported keys */
	private final static String knownNames[] = 
	{ 
	  decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
	  decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
	  decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
	  decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
	  decryptString(xorChars("")), decryptString(xorChars("")), decryptString(xorChars("")),
	  strings[2]
	};
	// mask and byte constants
	private final static int VALUE_ZERO = 0;
	private final static int VALUE_ONE = 1;
	private final static int VALUE_TWO = 2;  
	private final static int BYTE_MASK = 0xFF;  
	/**
	 * This is the current mode mask.
	 */
	public static byte activeMask[] = {0x01, 0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0 };
	/**
	 * This is the minimum selection mask.
	 */
	public final static byte restrictedMask[] = {0x01, 0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0 };
	/**
	 * This is the maximum selection mask.
	 */
	public final static byte openMask[] = {0x01, 0x1,0x1,0x1,0x1,0x1,0x1,0x1,0x1,0x1,0x1,0x1,0x1,0x1,0x1 };

	/**
	 * This is the only instance allowed of this class.
	 */
	private static KeyPolicy instance = null;

	/** This holds the configuration resources. */
	private static ResourceLoader resources =
		ResourceLoader.getLoader(decryptString(xorChars("")));

	/** This is used to get run time debug information. */
	private static KMSDebug debug = null;
	
	private KeyPolicy()
	{
		// this method will never be used
	}
	
	private KeyPolicy(KMSDebug newDebug)
	{
		debug = newDebug;
		// the mask is only set up once
		if ( initCount == 0 )
		{	
			initCount++;
			keyString = resources.getString(strings[0]);

			if (keyString.equalsIgnoreCase(strings[6]))
			{
				activeMask = restrictedMask;
			}
			
			else if (keyString.equalsIgnoreCase( strings[2] ))
			{ 
				activeMask = openMask;
			}

			else if( ! keyString.equalsIgnoreCase( strings[6] ))
			{
				loaded = true;
				String names[] = keyString.split("");
				for (int i = 0; i < names.length; i++)
				{
					names[i] = names[i].trim().toLowerCase();
					debug.trace(strings[5], traceClass, strings[1],names[i]);
					debug.trace(strings[5], traceClass, strings[1],names[i]);
					Integer nameIndex = findKnownIndex(names[i]);
					debug.trace(strings[5], traceClass, strings[7],nameIndex.toString());
					if(nameIndex.intValue()<activeMask.length)
					{
						activeMask[nameIndex.intValue()] = VALUE_ONE;
						acceptedKeys.add(names[i]);
					}
					else
					{
						debug.trace(strings[5], traceClass, strings[1],strings[4] + names[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Finds an index value for the item against the list of known names.
	 * 
     * @param name This is individual key type from the key file.
	 * @return The index of the item, or the number of known names if it is not known.
	 */
	private Integer findKnownIndex(String name)
	{
		debug.entry(strings[5], traceClass, strings[9]);
		int i;

		for (i=0; i < knownNames.length; i++)
		{
			if (name.equalsIgnoreCase(knownNames[i]))
			{
				Integer retVal = new Integer(i);
				debug.trace(strings[5], traceClass, strings[9],strings[10] + retVal.toString());
				debug.exit(strings[5], traceClass, strings[9]);
				return retVal;
			}
		}
		Integer retVal = new Integer(i);
		debug.trace(strings[5], traceClass, strings[9],strings[10] + retVal.toString());
		debug.exit(strings[5], traceClass, strings[9]);
		return retVal;  
	}

	/**
	 * Tells the caller if the item is allowed to be read in. 
	 * @param b This is the byte identifying the key or data item.
	 * @return True if the specified item is allowed to be read in, otherwise false.
	 */
	public boolean isAllowed(byte b, char[] cN)
	{
		debug.entry(strings[5], traceClass, strings[15]);
		if (activeMask == openMask)
			return true;
		debug.trace(strings[5], traceClass, strings[15],strings[14] + b);
		if ( toUnsigned(b) >= activeMask.length )
		{
			debug.trace(strings[5], traceClass, strings[15],strings[17]);
			debug.exit(strings[5], traceClass, strings[15]);
			return false;
		}
		else if (activeMask[toUnsigned(b)] == VALUE_ONE)
		{
			debug.trace(strings[5], traceClass, strings[15],strings[16]);
			debug.exit(strings[5], traceClass, strings[15]);
			return true;
		}
		else
		{
			debug.trace(strings[5], traceClass, strings[15],strings[17]);
			debug.exit(strings[5], traceClass, strings[15]);
			return false;
		}
	}
	
	/**
	 * Selects open mode data filtration.
	 */
	public void allowAll()
	{
		activeMask = openMask;
	}
	
	/**
	 * Selects restricted mode data filtration.
	 */
	public void restrictToList()
	{
		activeMask = restrictedMask;
	}
	
	/**
	 * Provides access to the KeyPolicy object.
	 * 
	 * @return The instance of the KeyPolicy object.
	 */
	public static KeyPolicy getInstance( KMSDebug newDebug ) 
					throws KeyManagerException 
	{
		if ( newDebug == null )
			throw new KeyManagerException( strings[8] );
				
		if ( instance != null )
			return instance;

		instance = new KeyPolicy( newDebug );
		return instance;
	}
	
	/**
	 * Converts a byte value to an unsigned value.
	 * 
	 * @param b This is the signed byte.
	 * @return The unsigned representation of the byte.
	 */
	public static int toUnsigned(byte b)
	{
		return b & BYTE_MASK;
	}

	/**
	 * Returns a reference to the vector of accepted keys.
	 * 
	 * @return The vector of keys.
	 */
	public Vector getAcceptedKeys()
	{
		return acceptedKeys;
	}

	/**
	 * Returns a truth statement about the current mode.
	 * 
	 * @return Returns true if the mode is open read, otherwise false.
	 */
	public boolean isOpenMode()
	{
		if (activeMask == openMask)
			return true;
		else
			return false;
	}
	/**
	 * Returns a truth statement about the selective mode.
	 * 
	 * @return Returns true if an item list was read from the configuration, otherwise false.
	 */
	public boolean isLoaded()
	{
		if (loaded)
			return true;
		else
			return false;
	}

	/**
	 * Encode a number of bytes into a format that is clearly displayed as a character described number.
	 * 
	 * @param bytesToEncode - The bytes to be encoded.
	 * @return The String version of the byte string.
	 */
	public static String encodeBytes(byte[] bytesToEncode)
	{
		// Check for a null value to encode
		if (bytesToEncode == null)
		{
			return null;
		}

		String encTbl = strings[13];
		StringBuffer encode = new StringBuffer();

		for(int index= 0;index< bytesToEncode.length;index++)
		{
			int v = bytesToEncode[index] & BYTE_MASK;
			char c1 = encTbl.charAt( v / 0x10 );
			char c2 = encTbl.charAt( v % 0x10);

			encode.append(c1);
			encode.append(c2);
		}
		return encode.toString();
	}

	/**
	 * Converts bytes to a lower case hexadecimal string.
	 */
	public static String toHex(byte[] bytes)
	{
		char[] hexDigit = {'0','1','2','3','4','5','6','7',
						'8','9','a','b','c','d','e','f'};

		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i =0; i<bytes.length;i++) {
			sb.append(hexDigit[(bytes[i] & 0xf0) >>> 4]);
			sb.append(hexDigit[bytes[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Converts a hexadecimal string to bytes; an odd length string is read as
	 * if it had a leading zero.
	 */
	public static byte[] fromHex(String hexString)
	throws NumberFormatException
	{
		byte[] bytes = new byte[(hexString.length() + 1) / 2];
		boolean next = true;
		int j = 0;
		if ((hexString.length() % 2) == 1)
		{
			next = false;
		}
		for (int i = 0; i < hexString.length(); i++) {
			char c = hexString.charAt(i);
			int val;
			if (c >= '0' && c <= '9') {
				val = c - '0';
			}
			else if (c >= 'A' && c <= 'F') {
				val = c - 'A' + 10;
			}
			else if (c >= 'a' && c <= 'f') {
				val = c - 'a'+ 10;
			}
			else {
				throw new NumberFormatException(strings[12] + c + strings[11]);
			}
			if (next) {
				bytes[j] = (byte)(val << 4);
			}
			else
			{
				bytes[j++] += (byte)val;
			}
			next = !next;
		}
		return bytes;
	}

	/** First step of decoding a string constant. */
	private static char[] xorChars(String pre_crypt)
	{
		char[] crypt = pre_crypt.toCharArray();
		do
		{
			if ( crypt.length >= 2 )
				return crypt;
		}
		while ( crypt.length == 0 );
		crypt[0] ^= 0x0C;
		return crypt;
	}

	/** Second step of decoding a string constant. */
	private static String decryptString( char[] crypted )
	{
		int salt=0;
		do
		{
			int value = 0;
			switch( salt % 5 )
			{
				case 0: value=0x49; break;
				case 1: value=0x35; break;
				case 2: value=0x55; break;
				case 3: value=0x5E; break;
				default: value=0x0C; break;
			}
			crypted[salt] = (char)(crypted[salt] ^ value );
			salt++;
		} while ( crypted.length > salt );
		return new String( crypted ).intern();
	}

}
