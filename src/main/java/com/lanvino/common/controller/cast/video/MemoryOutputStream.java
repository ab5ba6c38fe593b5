package com.lanvino.common.controller.cast.video;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into a fixed byte array owned by a video frame, so a frame can be compressed again
 * without allocating. seek sets the write position; getLength tells how far it has been written.
 */
public class MemoryOutputStream extends OutputStream {

	private final byte[] mBuffer;
	private int mPosition = 0;
	private int mLength = 0;

	public MemoryOutputStream(byte[] buffer) {
		mBuffer = buffer;
	}

	/**
	 * Moves the write position; the length is cut back to it, so seek(0) starts an empty stream.
	 */
	public void seek(int position) {
		if (position < 0 || position > mBuffer.length) {
			throw new IndexOutOfBoundsException("position " + position + " outside 0.." + mBuffer.length);
		}
		mPosition = position;
		mLength = position;
	}

	public int getLength() {
		return mLength;
	}

	@Override
	public void write(int b) throws IOException {
		if (mPosition >= mBuffer.length) {
			throw new IOException("frame buffer full (" + mBuffer.length + " bytes)");
		}
		mBuffer[mPosition++] = (byte) b;
		if (mPosition > mLength) {
			mLength = mPosition;
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (len > mBuffer.length - mPosition) {
			throw new IOException("frame buffer full (" + mBuffer.length + " bytes)");
		}
		System.arraycopy(b, off, mBuffer, mPosition, len);
		mPosition += len;
		if (mPosition > mLength) {
			mLength = mPosition;
		}
	}
}
