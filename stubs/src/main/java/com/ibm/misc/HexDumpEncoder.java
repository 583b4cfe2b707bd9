package com.ibm.misc;

/**
 * Stand-in for the runtime's hex dump encoder, which is not available: encodes bytes as lines of
 * sixteen, each with its offset, the bytes in hex and their printable characters.
 */
public class HexDumpEncoder {

    public String encode(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int line = 0; line < bytes.length; line += 16) {
            StringBuffer text = new StringBuffer();
            sb.append(String.format("%04X: ", line));
            for (int i = line; i < line + 16; i++) {
                if (i < bytes.length) {
                    sb.append(String.format("%02X ", bytes[i] & 0xFF));
                    char c = (char) (bytes[i] & 0xFF);
                    text.append(c >= 32 && c < 127 ? c : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        return sb.toString();
    }
}
