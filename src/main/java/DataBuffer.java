/**
 * Reads and writes primitive values and strings at a moving cursor inside a caller-supplied byte
 * array, so one instance can both decode and encode. setBuffer must be called first: it installs
 * the array and the start index. Every read or write then advances the shared pos by the bytes it
 * handled, so getPos afterwards gives the end of what was processed. Multi-byte numbers are
 * big-endian. Strings carry a two-byte byte count followed by UTF-8-style bytes, and writeUTF
 * produces the same layout that readUTF consumes.
 */
public final class DataBuffer {

    private int pos;
    private byte[] buffer;

    public final void setBuffer( byte[] buf, int offset, int length ) {
        buffer = buf;
        pos = offset;
    }

    public final int getPos() {
        return pos;
    }


    // <editor-fold defaultstate="collapsed" desc="Reading">

    public final boolean readBoolean() {
        return readByte() != 0;
    }

    public final byte readByte() {
        return buffer[ pos++ ];
    }

    public final int readInt() {
        // Each byte is masked with 0xFF before shifting, so a negative byte such as 0xFF adds 255
        // instead of sign-extending to -1 across the higher bytes; bytes 01 02 03 04 give
        // 0x01020304.
        return ( ( buffer[ pos++ ] & 0xFF ) << 24 )| 
               ( ( buffer[ pos++ ] & 0xFF ) << 16 )|
               ( ( buffer[ pos++ ] & 0xFF ) << 8 ) |
               ( ( buffer[ pos++ ] & 0xFF ) );
    }

    public final long readLong() {
        // Each masked byte is widened to long before shifting, because an int shift by 56 would
        // use only the low five bits of the distance and put the byte in the wrong place.
        return ( ( long ) ( buffer[ pos++ ] & 0xFF ) << 56 )|
               ( ( long ) ( buffer[ pos++ ] & 0xFF ) << 48 )|
               ( ( long ) ( buffer[ pos++ ] & 0xFF ) << 40 )|
               ( ( long ) ( buffer[ pos++ ] & 0xFF ) << 32 )|
               ( ( long ) ( buffer[ pos++ ] & 0xFF ) << 24 )|
               ( ( long ) ( buffer[ pos++ ] & 0xFF ) << 16 )|
               ( ( long ) ( buffer[ pos++ ] & 0xFF ) << 8 ) |
               ( ( long ) ( buffer[ pos++ ] & 0xFF ) );
    }
    
    public final String readUTF() {
        int utflen, p, c, count;
        // The two-byte prefix is the encoded byte count, not the character count. A zero prefix,
        // which writeUTF also emits for null, returns the empty string and leaves pos just past
        // the prefix.
        if ( ( utflen = ( ( buffer[ pos++ ] & 0xFF ) << 8 ) | ( buffer[ pos++ ] & 0xFF ) ) == 0 ) return "";
        // find number of chars in the string
        int end = pos + utflen;
        p = pos;
        // The first pass counts characters without moving pos, stepping over continuation bytes
        // according to the lead byte's high nibble, so the char array can be sized before
        // decoding.
        for ( count = 0; p < end; count++ ) {
            switch ( ( c = buffer[ p++ ] & 0xFF ) >> 4 ) {
                case 12:
                case 13: {
                    p++;
                    break;
                }
                case 14: {
                    p += 2;
                    break;
                }
                default: // do nothing, 1 byte so far
            }
        }
        // convert UTF-8 to String
        char[] dst = new char[ count ];
        // The second pass consumes the bytes for real, advancing pos up to end, while p now
        // indexes the output array.
        for ( p = 0; pos < end; ) {
            int c2, c3;
            switch ( ( c = buffer[ pos++ ] & 0xFF ) >> 4 ) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: // 0xxxxxxx, 00..7F
                    dst[ p++ ] = ( char ) c;
                    break;
                case 12:
                case 13: // 110xxxxx, 10xxxxxx
                    c2 = buffer[ pos++ ];
                    // Example: the bytes C3 A9 give ((0x03 << 6) | 0x29) = 0xE9.
                    dst[ p++ ] = ( char ) ( ( ( c & 0x1f ) << 6 ) | ( c2 & 0x3f ) );
                    break;
                case 14: // 1110xxxx, 10xxxxxx, 10xxxxxx
                    c2 = buffer[ pos++ ];
                    c3 = buffer[ pos++ ];
                    dst[ p++ ] = ( char ) ( ( ( c & 0x0f ) << 12 ) | ( ( c2 & 0x3f ) << 6 ) | ( c3 & 0x3f ) );
                    break;
                default: // other lead bytes are skipped without output
                    break;
            }
        }
        return new String( dst );
    }

    public final void readBytes( byte[] buf, int off, int len ) {
        // Copies len bytes out from the cursor, then advances the cursor by the same amount.
        Platform.copyArray( buffer, pos, buf, off, len );
        pos += len;
    }

    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Writing">

    public final void writeBoolean( boolean v ) {
        writeByte( v ? 1 : 0 );
    }

    public final void writeByte( int v ) {
        // Only the low eight bits of v are stored.
        buffer[ pos++ ] = ( byte ) v;
    }

    private void writeShort( int v ) {
        buffer[ pos++ ] = ( byte ) ( v >>> 8 );
        buffer[ pos++ ] = ( byte ) v;
    }

    public final void writeInt( int v ) {
        // Writes the most significant byte first, matching the order that readInt reassembles.
        buffer[ pos++ ] = ( byte ) ( v >>> 24 );
        buffer[ pos++ ] = ( byte ) ( v >>> 16 );
        buffer[ pos++ ] = ( byte ) ( v >>> 8 );
        buffer[ pos++ ] = ( byte ) v;
    }

    public final void writeLong( long v ) {
        buffer[ pos++ ] = ( byte ) ( ( v >>> 56 ) & 0x00FF );
        buffer[ pos++ ] = ( byte ) ( ( v >>> 48 ) & 0x00FF );
        buffer[ pos++ ] = ( byte ) ( ( v >>> 40 ) & 0x00FF );
        buffer[ pos++ ] = ( byte ) ( ( v >>> 32 ) & 0x00FF );
        buffer[ pos++ ] = ( byte ) ( ( v >>> 24 ) & 0x00FF );
        buffer[ pos++ ] = ( byte ) ( ( v >>> 16 ) & 0x00FF );
        buffer[ pos++ ] = ( byte ) ( ( v >>> 8 ) & 0x00FF );
        buffer[ pos++ ] = ( byte ) ( v & 0x00FF );
    }
    
    public final void writeUTF( String str ) {
        if ( str == null ) {
            writeShort( 0 );
            return;
        }
        int strlen = str.length(), utflen = 0, c;
        for ( int i = 0; i < strlen; ++i ) {
            // This pass only sizes the output. Char 0 is counted as two bytes rather than one, so
            // the encoded text never contains a zero byte.
            if ( ( c = str.charAt( i ) ) >= 0x0001 && c <= 0x007F )
                utflen++; // 1 byte
            else
                if ( c == 0x0000 || ( c >= 0x0080 && c <= 0x07FF ) )
                    utflen += 2; // 2 bytes
                else
                    utflen += 3; // 3 bytes
        }
        // The length must precede the bytes, because readUTF relies on it to find where the string
        // ends.
        writeShort( utflen );
        for ( int i = 0; i < strlen; ++i ) {
            if ( ( c = str.charAt( i ) ) >= 0x0001 && c <= 0x007F ) {
                buffer[ pos++ ] = ( byte ) c;
            } else
                if ( c == 0x0000 || ( c >= 0x0080 && c <= 0x07FF ) ) {
                    // Example: 0xE9 becomes 0xC3 then 0xA9.
                    buffer[ pos++ ] = ( byte ) ( 0xC0 | ( 0x1F & ( c >> 6 ) ) );
                    buffer[ pos++ ] = ( byte ) ( 0x80 | ( 0x3F & c ) );
                } else {
                    buffer[ pos++ ] = ( byte ) ( 0xE0 | ( 0x0F & ( c >> 12 ) ) );
                    buffer[ pos++ ] = ( byte ) ( 0x80 | ( 0x3F & ( c >> 6 ) ) );
                    buffer[ pos++ ] = ( byte ) ( 0x80 | ( 0x3F & c ) );
                }
        }
    }

    public final void writeBytes( byte[] buf, int off, int len ) {
        // Copies into the buffer at the cursor, then advances the cursor past the copied bytes.
        Platform.copyArray( buf, off, buffer, pos, len );
        pos += len;
    }

    // </editor-fold>

}
