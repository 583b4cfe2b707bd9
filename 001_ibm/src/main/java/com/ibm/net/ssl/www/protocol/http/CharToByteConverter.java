package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;

public abstract class CharToByteConverter
{

    /**
     * Get the default char-to-byte converter
     */
    public static CharToByteConverter getDefault ()
    {
        return (CharToByteConverter) ConverterFactory.newDefaultConverter (ConverterFactory.ENCODER);
    }

    /**
     * Get a char-to-byte converter for the given encoding
     */
    public static CharToByteConverter forName (String encoding)
        throws UnsupportedEncodingException
    {
        return (CharToByteConverter) ConverterFactory.newConverter (ConverterFactory.ENCODER, encoding);
    }

    /**
     * Get the name of the character encoding handled by this
     */
    public abstract String getName ();

    /**
     * Convert a sequence of characters into bytes.
     */
    public abstract int convertChars (char[] cb, int start, int end, byte[] bb, int blength, int maxBytes)
        throws UnmappableCharacterException, IllegalCharacterException, ConversionBufferFullException;

    /**
     * Convert a sequence of characters into bytes, replacing characters
     * that cannot be mapped.
     */
    public int convertCharsWithReplacement (char[] cb, int charStart, int end, byte[] bb, int byteStart, int maxBytes)
        throws ConversionBufferFullException
    {
        if (!enabled)
            throw new IllegalStateException (decryptString (""));
        
        int start = charStart;
        int blength = byteStart;
        
        while (start < end) {

            try {

                convertChars (cb, start, end, bb, blength, maxBytes);
                return getProduced() - byteStart;
                
            } catch (UnmappableCharacterException exc) {

                // replace unmappable character
                int rlength = replacement.length;
                blength = getProduced();
                if (blength + rlength > maxBytes)
                    throw new ConversionBufferFullException ();
                for (int i = 0;  i < rlength;  i++)
                    bb[blength++] = replacement[i];

                // compute start for remaining characters and try again
                start = getConsumed() + pending;
                pending = 0;
                
                if (start >= end) {
                    produced = blength;
                    return produced - byteStart;
                }

            } catch (IllegalCharacterException exc) {
                throw new Error (decryptString ("") + exc);
            }
        }

        return getProduced() - byteStart;
    }

    /**
     * Encode a sequence of characters as a sequence of bytes
     */
    public byte[] encode (char[] cb)
        throws UnmappableCharacterException
    {
        reset ();
        
        boolean e = enabled;
        enabled = true;

        byte[] ba = new byte[getMaxBytesPerChar() * cb.length];

        try {
            int len = convertChars (cb, 0, cb.length, ba, 0, ba.length);
            len += decodeBytes (ba, getProduced(), ba.length);
            byte[] ba2 = new byte[len];
            System.arraycopy (ba, 0, ba2, 0, len);
            return ba2;

        } catch (ConversionBufferFullException exc) {
            throw new InternalError (decryptString (""));

        } catch (IllegalCharacterException exc) {
            throw new InternalError ();

        } finally {
            enabled = e;
        }
    }

    /**
     * Write any output still held by this converter into the given buffer.
     */
    public abstract int decodeBytes (byte[] bb, int blength, int maxBytes)
        throws UnmappableCharacterException, ConversionBufferFullException;

    /**
     * Flush any remaining bytes in this converter.
     */
    public int flush (byte[] bb, int blength, int maxBytes)
        throws ConversionBufferFullException
    {
        if (!enabled)
            throw new IllegalStateException (decryptString (""));
        
        try {
            return this.decodeBytes (bb, blength, maxBytes);

        } catch (UnmappableCharacterException exc) {
            // replace unmappable character
            int rlength = replacement.length;
            int p = blength;
            if (p + rlength > maxBytes)
                throw new ConversionBufferFullException ();
            for (int i = 0;  i < rlength;  i++)
                bb[p++] = replacement[i];

            consumed = 0;
            produced = 0;
            pending = 0;

            return rlength;
        }
    }

    /**
     * Reset this converter
     */
    public abstract void reset ();

    /**
     * Test if we can convert the given character.
     */
    public boolean canConvert (char c)
    {
        try {
            char[] cb = new char[1];
            byte[] bb = new byte[3];
            
            cb[0] = c;
            convertChars (cb, 0, 1, bb, 0, 3);
            return true;
            
        } catch (CharConversionException exc) {
            return false;
        }

    }

    /**
     * Get the number of bytes per character for this converter.
     */
    public abstract int getMaxBytesPerChar ();

    /**
     * Get the number of retained characters still to be converted.
     */
    public int getPending ()
    {
        return pending;
    }

    /**
     * Get the number of characters consumed.
     */
    public int getConsumed ()
    {
        return consumed;
    }

    /**
     * Get the number of bytes produced.
     */
    public int getProduced ()
    {
        return produced;
    }

    /**
     * Enable or disable this converter.
     */
    public void setEnabled (boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Set the byte sequence to use for characters which cannot be converted.
     */
    public void setReplacement (byte[] replacement)
        throws IllegalArgumentException
    {
	if (replacement.length > getMaxBytesPerChar ())
            throw new IllegalArgumentException ();
	this.replacement = new byte [ replacement.length ];
	System.arraycopy (replacement, 0, this.replacement, 0, replacement.length);
    }

    public String toString ()
    {
        return decryptString ("") + getName();
    }

    protected boolean enabled = true;
    protected byte[] replacement = { (byte) '?' };
    protected int consumed, produced, pending;

    /**
     * Decode an obfuscated string by XOR with a repeating five-value key.
     */
    private static String decryptString (String s)
    {
        char[] chars = s.toCharArray ();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 35; break;
                case 1: key = 34; break;
                case 2: key = 108; break;
                case 3: key = 47; break;
                default: key = 52; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String (chars);
    }

}
