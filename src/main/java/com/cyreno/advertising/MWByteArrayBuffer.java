/*
 * Growable byte buffer: append grows the array by 512 bytes when full, and toByteArray copies out
 * only the used bytes.
 */
package com.cyreno.advertising;

public class MWByteArrayBuffer {
	byte[] buffer;
	int length;
	
	public MWByteArrayBuffer(int capacity) {
		buffer = new byte[capacity];
		length = 0;
	}
	
	/**
	 * Wraps b as already full, so the first append grows it.
	 */
	public MWByteArrayBuffer(byte[] b) {
		buffer = b;
		length = b.length;
	}
	
	public void append(byte b) {
		if (length + 1 >= buffer.length) {
			byte[] temp = new byte[length + 512];
			System.arraycopy(buffer, 0, temp, 0, length);
			buffer = temp;
		}
		buffer[length] = b;
		length++;
	}
	
	public byte[] toByteArray() {
		byte[] a = new byte[length];
		if (length > 0) System.arraycopy(buffer, 0, a, 0, length);
		return a;
	}
}
