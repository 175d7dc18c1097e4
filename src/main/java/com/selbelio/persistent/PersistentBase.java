/*
 * Gives the persistent input and output classes one reusable scratch buffer and static helpers
 * that size, encode and decode text at one to three bytes per char. Char 0 becomes two bytes and
 * each UTF-16 char, surrogates included, is encoded on its own, so decodeUtf and getUtfCharCount
 * read back exactly what encodeUtf writes.
 */
package com.selbelio.persistent;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

abstract class PersistentBase
implements Closeable, Flushable
{
    /**
     * Shared scratch array; whatever one caller stages is overwritten by the next getBuffer user.
     */
    private byte [] mAuxBuff = null;
    
    /**
     * Returns at least size bytes, reusing the array when it is large enough. The first call
     * allocates max(size, 16); growth adds a quarter, so a request of 20 against 16 bytes
     * allocates 25.
     */
    protected byte [] getBuffer (int size) {
    	if (mAuxBuff == null)
    		mAuxBuff = new byte [Math.max(size, 16) ];
    	else if (mAuxBuff.length < size)
    		mAuxBuff = new byte [size + (size>>2)];
    	
    	return mAuxBuff;
    }
    
	/**
	 * Drops the scratch array; the next getBuffer allocates anew.
	 */
	public void clean () {
		mAuxBuff = null;
	}
	
	public void flush () throws IOException {
		
	}

	/**
	 * Byte count encodeUtf will write, usable for sizing dst. Example: "hé" gives 1 + 2 = 3.
	 */
	public static int getUtfSize(CharSequence chars) {
		int sz = 0;
		int len = chars.length();
		for (int i = 0; i < len; ++i) {
			int charValue = chars.charAt(i);
			if (charValue > 0 && charValue <= 127)
				sz++;
			else if (charValue <= 2047)
				sz += 2;
			else
				sz += 3;
		}
		
		return sz;
	}
	
	/**
	 * Writes chars into dst from off and returns the offset after the last byte; dst needs
	 * getUtfSize(chars) free bytes from off. Example: 'é' (0xE9) becomes 0xC3 0xA9.
	 */
	public static int encodeUtf(CharSequence chars, byte[] dst, int off) {
		int len = chars.length();
		
		for (int i = 0; i < len; ++i) {
			int charValue = chars.charAt(i);
			if (charValue > 0 && charValue <= 127)
				dst[off++] = (byte) charValue;
			else if (charValue <= 2047) {
				dst[off++] = (byte) (0xc0 | (0x1f & (charValue >> 6)));
				dst[off++] = (byte) (0x80 | (0x3f & charValue));
			} else {
				dst[off++] = (byte) (0xe0 | (0x0f & (charValue >> 12)));
				dst[off++] = (byte) (0x80 | (0x3f & (charValue >> 6)));
				dst[off++] = (byte) (0x80 | (0x3f & charValue));
			}
		}

		return off;
	}
	
	/**
	 * Decodes sz bytes of src from off into dst from index 0 and returns the chars produced. A
	 * lead byte with too few bytes left ends decoding, a bad continuation byte drops that char,
	 * and lead bytes matching no pattern are skipped.
	 */
	public static int decodeUtf(byte[] src, char [] dst, int off, int sz) {
	    int c = 0;
        while(sz > 0) {
            int first = src[off++] & 0xFF;
            --sz;
            if(first < 0x80)
                dst[c++] = (char) first;
            else if((first & 0xE0) == 0xC0) {
                if(sz < 1)
                    break;
                // Not masked with 0xFF, but only the low bits are tested and used, so sign
                // extension has no effect.
                int second = src[off++];
                --sz;
                if((second & 0xC0) == 0x80) {
                    int char2 = ((first & 0x1F) << 6) | second & 0x3F;
                    dst[c++] = (char) char2;
                }
            } else if((first & 0xF0) == 0xE0) {
                if(sz < 2)
                    break;
                int second = src[off++];
                --sz;
                if((second & 0xC0) != 0x80)
                    continue;
                int third = src[off++];
                --sz;
                if((third & 0xC0) != 0x80)
                    continue;
                int char3 = ((first & 0xF) << 12) | ((second & 0x3F) << 6) | third & 0x3F;
                dst[c++] = (char) char3;
            }
        }
        return c;
	}

	/**
	 * Same walk as decodeUtf but only counts, so a char array can be sized before decoding.
	 */
	public static int getUtfCharCount(byte[] src, int off, int sz) {
		int c = 0;
		while(sz > 0) {
			int first = src[off++] & 0xFF;
			--sz;
			if(first < 0x80)
				c++;
			else if((first & 0xE0) == 0xC0) {
				if(sz < 1)
					break;
				int second = src[off++];
				--sz;
				if((second & 0xC0) == 0x80)
					c++;
			} else if((first & 0xF0) == 0xE0) {
				if(sz < 2)
					break;
				int second = src[off++];
				--sz;
				if((second & 0xC0) != 0x80)
					continue;
				int third = src[off++];
				--sz;
				if((third & 0xC0) == 0x80)
					c++;
			}
		}
		
		return c;
	}
	
    public abstract void close() throws IOException;
}
