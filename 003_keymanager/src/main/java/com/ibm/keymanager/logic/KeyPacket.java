/*
 * Holds one fixed-layout key packet and exposes its fields. One constructor parses a packet out of
 * a larger buffer at a given offset, checking the header and length before copying. The other
 * clones an existing packet, optionally adds one to the four bytes at offset 24, and overwrites
 * the byte at offset 28. Both constructors finish by filling the field copies through parseFields,
 * so the getters always reflect data. Getters return the internal arrays themselves, so callers
 * share them.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

/**
 * This is the key packet class. A packet starts with the bytes 2 and 0 and a
 * two byte length, followed by an eight byte serial, a twelve byte payload, a
 * four byte checksum and four flag bytes.
*/

class KeyPacket
{
	// fields parsed from the packet data
	byte[] serial = new byte[8];
	byte[] payload = new byte[12];
	byte[] checksum = new byte[4];
	byte flagsA;
	byte flagsB;
	byte flagsC;
	byte flagsD;

	/**
	 * The whole packet, the first length bytes starting at its header; the fields below are copies
	 * of parts of it.
	 */
	byte[] data;
	BigInteger length;

	private KMSDebug debug = KMSDebug.getInstance();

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
	decryptString(xorChars(""))
	};

	private static String className = decryptString(xorChars(""));

	// CREATE PACKET: copies the given packet, optionally increments the
	// counter at offset 24 and sets the byte at offset 28
	KeyPacket(KeyPacket fp, byte newuse, boolean increment) 
		throws KeyManagerException 
	{ 				
		debug.entry( strings[1], className, strings[11] );

		// copy the data of the given packet
		length = fp.getBigLength();
		// Assumes the source packet's data holds at least getLength() bytes; a shorter array makes
		// arraycopy throw.
		data = new byte[fp.getLength()];
		System.arraycopy( fp.getData(), 0, data, 0, fp.getLength() );

		// increment the four byte value at offset 24
		if( increment )
		{
			byte b[] = new byte[4];
			// These are the same four bytes that parseFields reads as checksum.
			System.arraycopy( data, 24, b, 0, b.length );
			// Read as a signed big-endian number: 00 00 00 FF is 255 and becomes 256. 7F FF FF FF
			// becomes 2147483648, and intValue wraps that to -2147483648.
			BigInteger icb = new BigInteger( b );
			icb = icb.add( BigInteger.ONE );
			byte[] padded = Logic.IntToByteArray( icb.intValue(), 4 );
			System.arraycopy( padded, 0, data, 24, 4 );
		}

		// Offset 28 is read back as flagsA.
		data[28] = newuse;
		
		// Parsing runs on the modified copy, so the fields include the increment and the new byte.
		parseFields( data, 0 );

		debug.exit( strings[1], className, strings[11] );
	}

	// PARSE PACKET:
	KeyPacket( byte[] readdata, int index ) throws KeyManagerException
	{ 				
		debug.entry( strings[1], className, strings[6] );

		// At least four bytes are needed for the two marker bytes and the two length bytes read
		// next.
		if( ( index < 0 ) || ( readdata.length - index < 4 ) )
			throw new KeyManagerException( 2, 1, strings[5] );

		if( ( readdata[index] != 2 ) || ( readdata[index+1] != 0 ) )
			throw new KeyManagerException( 2, 1, strings[5] );

		byte[] lendata = new byte[2];
		lendata[0] = readdata[index + 2];
		lendata[1] = readdata[index + 3];
		// The two length bytes form a signed big-endian value, so a first byte of 0x80 or more
		// gives a negative number.
		length = new BigInteger( lendata );

		length = length.add( new BigInteger( "" ) );

		// A minimum of 32 keeps every fixed offset up to index+31 inside readdata. The upper bound
		// keeps the copy below within the buffer.
		if( ( length.compareTo( BigInteger.valueOf( 32 ) ) < 0 )
			|| ( length.compareTo( BigInteger.valueOf( readdata.length - index ) ) > 0 ) )
			throw new KeyManagerException( 2, 1, strings[5] );

		// Any bytes past offset 31, up to length, are kept in data but not split into fields.
		data = new byte[length.intValue()];
		System.arraycopy( readdata, index, data, 0, length.intValue() );
		parseFields( readdata, index );

		debug.exit( strings[1], className, strings[6] );

	}

	// parses the fields of the packet starting at index
	void parseFields( byte[] readdata, int index )
	{
		debug.entry( strings[1],className, strings[4] );


		// Offsets are relative to index: serial at 4, payload at 12, checksum at 24, then one flag
		// byte each at 28 to 31.
		System.arraycopy( readdata, index+4, serial, 0, 8 );
		System.arraycopy( readdata, index+12, payload, 0, 12 );
		System.arraycopy( readdata, index+24, checksum, 0, 4 );
		flagsA = readdata[index+28];
		flagsB = readdata[index+29];
		flagsC = readdata[index+30];
		flagsD = readdata[index+31];

		debug.exit( strings[1], className, strings[4] );
	}

	// field getters
	int getLength() 
	{ 
		debug.entry( strings[1], className, strings[8] );
		debug.exit( strings[1], className, strings[8] );
		return length.intValue(); 
	}	

	BigInteger getBigLength() 
	{ 
		debug.entry( strings[1], className, strings[0] );
		debug.exit( strings[1], className, strings[0] );
		return length; 
	}	

	byte[] getSerial() 
	{ 
		debug.entry( strings[1], className, strings[13] );
		debug.exit( strings[1], className, strings[13] );
		return serial; 
	}	

	byte[] getPayload()
	{
		debug.entry( strings[1], className, strings[3] );
		debug.exit( strings[1], className, strings[3] );
		return payload;
	}

	byte[] getChecksum() 
	{ 
		debug.entry( strings[1], className, strings[9] );
		debug.exit( strings[1], className, strings[9] );
		return checksum;  
	}

	byte getFlagsA() 
	{ 
		debug.entry( strings[1], className, strings[7] );
		debug.exit( strings[1], className, strings[7] );
		return flagsA;    
	}
	
	byte getFlagsB() 
	{ 
		debug.entry( strings[1], className, strings[10] );
		debug.exit( strings[1], className, strings[10] );
		return flagsB;     
	}
	
	byte getFlagsC() 
	{ 
		debug.entry( strings[1], className, strings[2] );
		debug.exit( strings[1], className, strings[2] );
		return flagsC;     
	}

	byte getFlagsD() 
	{ 
		debug.entry( strings[1], className, strings[14] );
		debug.exit( strings[1], className, strings[14] );
		return flagsD;     
	}

	byte[] getData()
	{ 
		debug.entry( strings[1], className, strings[12] );
		debug.exit( strings[1], className, strings[12] );
		return data;     
	}	

	/** First step of decoding a string constant. */
	private static char[] xorChars(String pre_crypt)
	{
		char[] crypt = pre_crypt.toCharArray();
		// Only a one-character array reaches the XOR below; every other length is returned
		// unchanged.
		do
		{
			if ( crypt.length != 1 )
				return crypt;
		}
		while ( crypt.length == 0 );
		crypt[0] ^= 0x0A;
		return crypt;
	}

	/** Second step of decoding a string constant. */
	private static String decryptString( char[] crypted )
	{
		int salt=0;
		while ( crypted.length > salt )
		{
			int value = 0;
			// The key repeats every five characters, so position 7 uses 7 % 5 = 2, which is 0x6E.
			switch( salt % 5 )
			{
				case 0: value=0x32; break;
				case 1: value=0x33; break;
				case 2: value=0x6E; break;
				case 3: value=0x2E; break;
				default: value=0x0A; break;
			}
			crypted[salt] = (char)(crypted[salt] ^ value );
			salt++;
		}
		// Interning returns the shared pooled instance for equal strings.
		return new String( crypted ).intern();
	}
}
