/*
 * Turns raw frames from a two-frame VideoFrameBuffer into JPEG images and serves them to one TCP
 * client at a time as a multipart HTTP response. When the buffer reports a released frame,
 * sendVideoFrame locks a frame, stamps it and posts it to a handler thread. processVideoFrame
 * encodes it there, and streamVideoFrame hands it to the stream thread through a wait/notify slot
 * pair guarded by mStreamLock. The stream thread writes each frame as one part and returns it to
 * the buffer. mRunning is read by all three threads; start and stop must alternate, since calling
 * either twice in a row throws IllegalStateException.
 */
package com.lanvino.common.controller.cast.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class VideoFrameStreamer implements VideoFrameBuffer.IVideoFrameBufferObserver {
    /**
     * Static, so it is shared by every instance; stream() closes any socket still left in it
     * before binding a new one on mPort.
     */
    private static ServerSocket serverSocket = null;

    private final int mPort;
    private final int mJpegQuality;

    private final Object mLock = new Object();
    private boolean mRunning = false;
    private Looper mProcessVideoFrameLooper = null;
    private Handler mProcessVideoFrameHandler = null;
    private HandlerThread mProcessVideoFrameThread = null;
    private VideoFrameBuffer mFrameBuffer;
    /**
     * Two hand-off slots between the encoding thread and the stream thread, indexed by
     * mStreamFrameIdx with timestamps in the parallel array; mStreamNewFrame marks that the slot
     * at the current index holds a frame not yet sent.
     */
    private VideoFrameBuffer.VideoFrame[] mStreamFrames = new VideoFrameBuffer.VideoFrame[2];
    private long[] mStreamTimestamps = new long[2];
    private int mStreamFrameIdx = 0;
    private final Object mStreamLock = new Object();
    private boolean mStreamNewFrame = false;
    private Thread mStreamThread = null;
    private Handler mMainThreadHandler;

    IVideoStreamReadyObserver mStreamReadyObserver = null;

    public interface IVideoStreamReadyObserver {
        public void onVideoStreamReady();
    }

    private final class ProcessVideoFrameHandler extends Handler {
        private ProcessVideoFrameHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // obj is the two-element array built in sendVideoFrame: the frame, then its boxed
            // timestamp.
            Object[] obj = (Object[]) message.obj;
            switch (message.what) {
                case 0/*PROCESS_FRAME_MSG*/:
                    processVideoFrame((VideoFrameBuffer.VideoFrame) obj[0], (Long) obj[1]);
                    break;
                default:
                    // Only what == 0 is ever posted by sendVideoFrame.
                    throw new IllegalArgumentException("ProcessVideoFrameHandler: Unknown message");
            }
        }
    }

    public VideoFrameStreamer(int port, int jpegQuality) {
        mPort = port;
        mJpegQuality = jpegQuality;

        mFrameBuffer = new VideoFrameBuffer(2);
        mFrameBuffer.setObserver(this);

        // The no-argument Handler binds to the Looper of the constructing thread, so the
        // constructor must run on a thread that has one; the stream-ready callback is delivered
        // there.
        mMainThreadHandler = new Handler();
    }

    private void processVideoFrame(VideoFrameBuffer.VideoFrame videoFrame, long ts) {
        Bitmap bmp = Bitmap.createBitmap(videoFrame.getFrameDataInt(), videoFrame.getWidth(), videoFrame.getHeight(), Bitmap.Config.ARGB_8888);
        MemoryOutputStream out = videoFrame.getMemoryOutputStream();
        // Rewinding lets the JPEG overwrite the previous contents of the frame's stream; the
        // stream thread later sends exactly getLength() bytes of it.
        out.seek(0);
        bmp.compress(Bitmap.CompressFormat.JPEG, mJpegQuality, out);

        streamVideoFrame(videoFrame, ts);
    }

    private void sendVideoFrame() {
        if (mRunning) {
            Long ts;
            // May return null, in which case nothing is posted. The timestamp is elapsedRealtime
            // milliseconds taken at lock time, before encoding.
            VideoFrameBuffer.VideoFrame videoFrame = mFrameBuffer.lockFrame(false);
            if (videoFrame != null) {
                ts = SystemClock.elapsedRealtime();
                Message msg = mProcessVideoFrameHandler.obtainMessage();
                msg.what = 0;/*KProcessFrameMessage*/
                msg.obj = new Object[]{videoFrame, Long.valueOf(ts)};
                msg.sendToTarget();
            }
        }
    }


    private void stream() throws IOException {
        Socket clientSocket = null;
        DataOutputStream mjpegResponseWriter = null;

        // Clears a listener left by an earlier call, which may still be bound because this field
        // is static.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e("VideoFrameStreamer", "Error closing server socket: " + e.toString());
            }
            serverSocket = null;
        }

        try {
            serverSocket = new ServerSocket(mPort);
            // A one-second accept timeout lets the loop below check mRunning about once per second
            // and return after stop() is called.
            serverSocket.setSoTimeout(1000);

            while (true) {
                try {
                    // Posted again before each accept attempt, so while no client has connected
                    // the observer is called 50 ms after every one-second wait, until a client
                    // connects or the streamer stops.
                    mMainThreadHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (mStreamReadyObserver != null) {
                                mStreamReadyObserver.onVideoStreamReady();
                            }
                        }
                    }, 50);

                    clientSocket = serverSocket.accept();
                    Log.i("VideoFrameStreamer", "123456 Connection accepted!");
                    break;
                } catch (SocketTimeoutException ste) {
                    if (!mRunning) {
                        return;
                    }
                }
            }

            // Closing the listener after the first client means each call serves exactly one
            // connection; streamThreadWorkerRun calls stream() again to listen for the next one.
            serverSocket.close();
            serverSocket = null;

            mjpegResponseWriter = new DataOutputStream(clientSocket.getOutputStream());
            mjpegResponseWriter.writeBytes("HTTP/1.0 200 OK\r\n" +
                    "Server: Peepers\r\n" +
                    "Connection: close\r\n" +
                    "Max-Age: 0\r\n" +
                    "Expires: 0\r\n" +
                    "Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n" +
                    "Pragma: no-cache\r\n" +
                    "Access-Control-Allow-Origin:*\r\n" +
                    "Content-Type: multipart/x-mixed-replace; " +
                    "boundary=--gc0p4Jq0M2Yt08jU534c0p--\r\n\r\n" +
                    "--gc0p4Jq0M2Yt08jU534c0p--\r\n");
            mjpegResponseWriter.flush();

            while (mRunning) {
                VideoFrameBuffer.VideoFrame videoFrame = null;
                int size = 0;
                long ts = 0;
                byte[] data = null;
                synchronized (mStreamLock) {
                    try {
                        // The interrupt sent by stop() ends this wait and the loop.
                        while (!mStreamNewFrame) {
                            mStreamLock.wait();
                        }
                    } catch (InterruptedException ie) {
                        break;
                    }
                    videoFrame = mStreamFrames[mStreamFrameIdx];
                    data = videoFrame.getFrameData();
                    size = videoFrame.getMemoryOutputStream().getLength();
                    ts = mStreamTimestamps[mStreamFrameIdx];
                    // Flipping the index sends the next hand-off to the other slot. Example: the
                    // frame is read from slot 0, the index becomes 1, and the next
                    // streamVideoFrame writes slot 1.
                    mStreamFrameIdx = (mStreamFrameIdx == 0) ? 1 : 0;
                    mStreamNewFrame = false;
                }

                try {
                    mjpegResponseWriter.writeBytes("Content-type: image/jpeg\r\n" +
                            "Content-Length: " + size + "\r\n" +
                            "X-Timestamp:" + ts + "\r\n" +
                            "\r\n");
                    mjpegResponseWriter.write(data, 0, size);
                    mjpegResponseWriter.writeBytes("\r\n--gc0p4Jq0M2Yt08jU534c0p--\r\n");
                    mjpegResponseWriter.flush();
                } finally {
                    // Runs even when the write throws, so a dropped client still returns the frame
                    // to the buffer.
                    mFrameBuffer.releaseFrame(videoFrame, true);
                }
            }
        } finally {
            if (mjpegResponseWriter != null) {
                try {
                    mjpegResponseWriter.close();
                } catch (IOException ioe) {
                    Log.e("VideoFrameStreamer", "Error closing stream: " + ioe.toString());
                }
            }
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (IOException ioe) {
                    Log.e("VideoFrameStreamer", "Error closing socket: " + ioe.toString());
                }
            }
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    Log.e("VideoFrameStreamer", "Error closing server socket: " + e.toString());
                }
            }
        }
    }

    private void streamThreadWorkerRun() {
        // Restarts listening after each client disconnects or an IOException ends stream(), until
        // mRunning is cleared.
        while (mRunning) {
            try {
                stream();
            } catch (IOException e) {
                Log.e("VideoFrameStreamer", "Exception while streaming: " + e.toString());
            }
        }
    }

    private void streamVideoFrame(VideoFrameBuffer.VideoFrame frame, long ts) {
        synchronized (mStreamLock) {
            // Only a frame still pending (mStreamNewFrame true) is released here, so only the
            // newest unsent frame is kept. Example: two frames arrive before the reader wakes; the
            // second finds the first in the same slot, releases it and replaces it. Frames already
            // read were released by the stream thread, so the flag check keeps them from being
            // released again.
            if (mStreamNewFrame && mStreamFrames[mStreamFrameIdx] != null && mStreamFrames[mStreamFrameIdx] != frame) {
                mFrameBuffer.releaseFrame(mStreamFrames[mStreamFrameIdx], true);
            }
            mStreamFrames[mStreamFrameIdx] = frame;
            mStreamTimestamps[mStreamFrameIdx] = ts;
            mStreamNewFrame = true;
            mStreamLock.notify();
        }
    }

    public VideoFrameBuffer getVideoFrameBuffer() {
        return mFrameBuffer;
    }

    @Override
    public void onFrameReleased() {
        sendVideoFrame();
    }

    public void start(IVideoStreamReadyObserver observer) {
        Log.d("VideoFrameStreamer", "1234 start");
        synchronized (mLock) {
            if (mRunning) {
                throw new IllegalStateException("VideoFrameStreamer is already running");
            }
            mRunning = true;
        }

        mStreamReadyObserver = observer;

        mProcessVideoFrameThread = new HandlerThread("VideoFrameStreamer", -1);
        mProcessVideoFrameThread.setDaemon(true);
        mProcessVideoFrameThread.start();
        // getLooper waits until the new thread has prepared its Looper, so the handler can be
        // built on it at once.
        mProcessVideoFrameLooper = mProcessVideoFrameThread.getLooper();
        mProcessVideoFrameHandler = new ProcessVideoFrameHandler(mProcessVideoFrameLooper);

        mStreamThread = new Thread(new Runnable() {
            public void run() {
                streamThreadWorkerRun();
            }
        });
        mStreamThread.start();

        // The handler and stream thread exist before the buffer is told that streaming has
        // started, so sendVideoFrame finds them ready.
        mFrameBuffer.releaseAndEmptyAllFrames();
        mFrameBuffer.setStreamStarted(true);
    }

    public void stop() {
        Log.d("VideoFrameStreamer", "1234 stop");
        synchronized (mLock) {
            if (!mRunning) {
                throw new IllegalStateException("VideoFrameStreamer is already stopped");
            }
            mRunning = false;
            // Wakes the stream thread if it is blocked waiting for a frame.
            mStreamThread.interrupt();
        }

        mFrameBuffer.setStreamStarted(false);

        mStreamReadyObserver = null;

        // Ends the encoding thread's loop; messages still queued are not processed.
        mProcessVideoFrameLooper.quit();
    }
}
