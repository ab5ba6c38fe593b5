/*
 * Manages a fixed pool of reusable video frame buffers passed between a producer and a consumer. A
 * producer locks an empty frame with lockFrame(true), fills it and calls releaseFrame(frame,
 * false) to queue it. A consumer takes the oldest queued frame with lockFrame(false) and hands it
 * back with releaseFrame(frame, true). The frame array and the FIFO queue are shared state guarded
 * by the object's monitor, and observers hear about each release and each change to the
 * stream-started flag.
 */
package com.lanvino.common.controller.cast.video;

import java.util.LinkedList;

public class VideoFrameBuffer {
	
	private IVideoFrameBufferObserver mObserver;
	private IVideoFrameStreamObserver mStreamObserver;
	private int mBufferLength;
	private int mFrameWidth;
	private int mFrameHeight;
	private int mFrameSize; 
	private boolean mStreamStarted;
	private VideoFrame[] mFrames;
	private LinkedList<VideoFrame> mFrameBuffer;
	
	public static class VideoFrame {
		private boolean mLocked = false;
		private boolean mEmpty = true;
		private int mWidth;
		private int mHeight;
		private int mSize;
		private byte[] mFrameData;
		private int[] mFrameDataInt;
		private MemoryOutputStream mStream;
		
		private VideoFrame(int width, int height, int size) {
			mWidth = width;
			mHeight = height;
			mSize = size;
			mFrameData = new byte[mSize];
			// Holds one int per pixel, separate from the byte buffer whose size the buffer owner
			// passes in.
			mFrameDataInt = new int[width*height];
			mStream = new MemoryOutputStream(mFrameData);
		}
		
		public byte[] getFrameData() {
			return mFrameData;
		}
		public int[] getFrameDataInt() {
			return mFrameDataInt;
		}
		
		private void setEmpty(boolean empty) {
			mEmpty = empty;
		}
		
		private void setLocked(boolean locked) {
			mLocked = locked;
		}
		public int getHeight() {
			return mHeight;
		}
		public MemoryOutputStream getMemoryOutputStream() {
			return mStream;
		}
		public int getWidth() {
			return mWidth;
		}
		public boolean isEmpty() {
			return mEmpty;
		}
		public boolean isLocked() {
			return mLocked;
		}
		public boolean match(byte[] data) {
			return data == mFrameData;
		}
	}
	
	public static interface IVideoFrameBufferObserver {
		public abstract void onFrameReleased();
	}
	
	public interface IVideoFrameStreamObserver {
		public abstract void onStreamStarted(boolean started);
	}
	
	public VideoFrameBuffer(int bufferLength) {
		super();
		initBuffer(bufferLength, 1, 1);
	}
	
	private void initBuffer(int bufferLength, int frameWidth, int frameHeight) {
		mBufferLength = bufferLength;
		mFrameWidth = frameWidth;
		mFrameHeight = frameHeight;
		// Allows 1.5 bytes per pixel with integer division: 640x480 gives 460800 bytes, and the
		// initial 1x1 gives 1 byte.
		mFrameSize = ((mFrameWidth * mFrameHeight) * 3)/2;
		
		mFrames = new VideoFrame[mBufferLength];
		for (int i = 0; i < mBufferLength; i++) {
			mFrames[i] = new VideoFrame(mFrameWidth, mFrameHeight, mFrameSize);
		}
		mFrameBuffer = new LinkedList<VideoFrame>();
	}
	
	public int getFrameHeight() {
		return mFrameHeight ;
	}

	public int getFrameWidth() {
		return mFrameWidth;
	}

	public boolean getStreamStarted() {
		return mStreamStarted;
	}
	
	/**
	 * Returns null when no frame qualifies; empty frames are searched in array order, while filled
	 * frames come out oldest first.
	 */
	public synchronized VideoFrame lockFrame(boolean empty) {
		if(empty) {
			for (VideoFrame frame : mFrames) {
				if(frame.isEmpty() && !frame.isLocked()) {
					frame.setLocked(true);
					return frame;
				}
			}
		} else {
			if(!mFrameBuffer.isEmpty()) {
				VideoFrame frame = mFrameBuffer.removeFirst();
				frame.setLocked(true);
				return frame;
			}
		}
		return null;
	}
	
	public synchronized void releaseAndEmptyAllFrames() {
		for (VideoFrame frame : mFrames) {
			frame.setEmpty(true);
			frame.setLocked(false);
		}
		mFrameBuffer.clear();
	}
	
	public synchronized void releaseFrame(VideoFrame aFrame, boolean empty) {
		for (VideoFrame frame : mFrames) {
			// Frames are matched by the identity of their byte array, so a frame locked before
			// updateFrameSize matches none of the new frames and releasing it does nothing.
			if(frame.match(aFrame.getFrameData())) {
				frame.setEmpty(empty);
				frame.setLocked(false);
				// a filled frame is queued for readers
				if(!empty) {
					mFrameBuffer.addLast(frame);
				}
				if(mObserver != null) {
					// Called while this buffer's lock is still held.
					mObserver.onFrameReleased();
				}
				return;
			}
		}
	}
	
	public void setObserver(IVideoFrameBufferObserver observer) {
		mObserver = observer;
	}
	
	public void setStreamObserver(IVideoFrameStreamObserver obs) {
		mStreamObserver = obs;
	}
	
	public void setStreamStarted(boolean started) {
		mStreamStarted = started;
		if(mStreamObserver != null) {
			mStreamObserver.onStreamStarted(started);
		}
	}
	
	public synchronized void updateFrameSize(int width, int height) {
		// Reallocates every frame and starts a new empty queue, dropping any queued or locked
		// frames.
		initBuffer(mBufferLength, width, height);
	}

}
