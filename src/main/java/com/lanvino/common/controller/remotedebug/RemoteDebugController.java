package com.lanvino.common.controller.remotedebug;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.remotedebug.command.AppCommand;
import com.lanvino.common.controller.remotedebug.command.CallCommand;
import com.lanvino.common.controller.remotedebug.command.ConfigCommand;
import com.lanvino.common.controller.remotedebug.command.InitCommand;
import com.lanvino.common.controller.remotedebug.command.LogCommand;
import com.lanvino.common.controller.remotedebug.command.PingCommand;
import com.lanvino.common.controller.remotedebug.command.SnapshotCommand;
import com.lanvino.common.controller.remotedebug.command.SystemCommand;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the remote debug server named by the RemoteDebugUrl setting (host and port) and runs
 * the commands it sends. Each line on the connection is one RemoteDebugMessage in JSON; a request
 * is given to the first command whose pattern its content matches, and that command's replies go
 * back as responses carrying the request's reference id.
 */
public class RemoteDebugController extends RCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions>
		implements IRemoteDebugCtrlActions {

	private static final String LOG_TAG = "RemoteDebugController";
	private static final int CONNECT_TIMEOUT_MS = 15000;

	private Controller mController;
	private Context mContext;
	private ISettingsCtrlActions mSettingsCtrl;
	private List<RemoteDebugCommand> mCommands = new ArrayList<RemoteDebugCommand>();

	private volatile RemoteDebugConnectionStatus mStatus = RemoteDebugConnectionStatus.Closed;
	private Socket mSocket;
	private Writer mWriter;
	/** The request being executed; replies refer to it. */
	private RemoteDebugMessage mCurrentRequest;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mExpirationTask = new Runnable() {
		@Override
		public void run() {
			Log.d(LOG_TAG, "remote debug session expired");
			disconnect();
		}
	};

	public RemoteDebugController(Controller controller, Context context) {
		mController = controller;
		mContext = context;
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();

		mCommands.add(new InitCommand(controller, context, this));
		mCommands.add(new PingCommand(controller, context, this));
		mCommands.add(new AppCommand(controller, context, this));
		mCommands.add(new CallCommand(controller, context, this));
		mCommands.add(new ConfigCommand(controller, context, this));
		mCommands.add(new LogCommand(controller, context, this));
		mCommands.add(new SnapshotCommand(controller, context, this));
		mCommands.add(new SystemCommand(controller, context, this));
	}

	@Override
	public IRemoteDebugCtrlActions getEvents() {
		return this;
	}

	@Override
	public RemoteDebugConnectionStatus getStatus() {
		return mStatus;
	}

	@Override
	public synchronized void start() {
		if (mStatus != RemoteDebugConnectionStatus.Closed) {
			return;
		}
		final String url = mSettingsCtrl.getStr(ESetting.RemoteDebugUrl);
		mStatus = RemoteDebugConnectionStatus.Connecting;
		Thread connection = new Thread(new Runnable() {
			@Override
			public void run() {
				runConnection(url);
			}
		}, LOG_TAG);
		connection.setDaemon(true);
		connection.start();
	}

	/**
	 * Connects, announces the client and then serves requests until the connection ends.
	 */
	private void runConnection(String url) {
		Socket socket = new Socket();
		try {
			URI uri = new URI(url);
			socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), CONNECT_TIMEOUT_MS);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			synchronized (this) {
				mSocket = socket;
				mWriter = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				mStatus = RemoteDebugConnectionStatus.Connected;
			}
			send(new RemoteDebugMessage(RemoteDebugMessage.Type.REQUEST, "init", RemoteDebugMessage.Source.MOBILE_CLIENT,
					null, Utils.getDeviceId(), null));

			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					handleMessage(line);
				}
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "remote debug connection failed: " + e);
			if (mStatus != RemoteDebugConnectionStatus.Closed) {
				final String error = e.getMessage() != null ? e.getMessage() : e.toString();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						statusChanged(new RemoteDebugStatusMessage(error, RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG,
								RemoteDebugStatusMessage.EType.ERROR));
					}
				});
			}
		} finally {
			closeConnection(socket);
		}
	}

	private void handleMessage(String line) {
		RemoteDebugMessage request;
		try {
			request = RemoteDebugMessage.deserialize(line);
		} catch (RemoteDebugException e) {
			Log.w(LOG_TAG, "unreadable remote debug message: " + e.getMessage());
			return;
		}
		mCurrentRequest = request;
		for (RemoteDebugCommand command : mCommands) {
			if (command.accept(request)) {
				try {
					command.execute();
				} catch (Exception e) {
					Log.w(LOG_TAG, "remote debug command \"" + request.getContent() + "\" failed", e);
					sendError("command failed: " + e.getMessage());
				}
				return;
			}
		}
		sendError("unknown command: " + request.getContent());
	}

	private void sendError(String text) {
		try {
			send(new RemoteDebugMessage(RemoteDebugMessage.Type.ERROR, text, RemoteDebugMessage.Source.MOBILE_CLIENT,
					refIdOfCurrentRequest(), null, null));
		} catch (RemoteDebugException e) {
			Log.w(LOG_TAG, "could not send remote debug error: " + e.getMessage());
		}
	}

	private String refIdOfCurrentRequest() {
		RemoteDebugMessage request = mCurrentRequest;
		return request != null ? request.getRefId() : null;
	}

	private synchronized void send(RemoteDebugMessage message) throws RemoteDebugException {
		if (mWriter == null) {
			throw new RemoteDebugException("Remote debug is not connected.");
		}
		try {
			mWriter.write(message.serialize());
			mWriter.write("\n");
			mWriter.flush();
		} catch (IOException e) {
			throw new RemoteDebugException(e);
		}
	}

	private synchronized void closeConnection(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			Log.w(LOG_TAG, "closing remote debug connection: " + e);
		}
		if (mSocket == socket || mSocket == null) {
			mSocket = null;
			mWriter = null;
			mStatus = RemoteDebugConnectionStatus.Closed;
		}
	}

	@Override
	public void disconnect() {
		mHandler.removeCallbacks(mExpirationTask);
		Socket socket;
		synchronized (this) {
			socket = mSocket;
			mSocket = null;
			mWriter = null;
			mStatus = RemoteDebugConnectionStatus.Closed;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.w(LOG_TAG, "closing remote debug connection: " + e);
			}
			statusChanged(new RemoteDebugStatusMessage(Utils.getResourceString("tRemoteDebugDisconnect"),
					RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG, RemoteDebugStatusMessage.EType.WARNING));
		}
	}

	@Override
	public void sendResponse(String response) throws RemoteDebugException {
		send(new RemoteDebugMessage(RemoteDebugMessage.Type.RESPONSE, response, RemoteDebugMessage.Source.MOBILE_CLIENT,
				refIdOfCurrentRequest(), null, null));
	}

	@Override
	public void sendPing() throws RemoteDebugException {
		sendResponse("pong");
	}

	@Override
	public void startConnectionTimer(int expirationSecs) {
		mHandler.removeCallbacks(mExpirationTask);
		mHandler.postDelayed(mExpirationTask, expirationSecs * 1000L);
	}

	@Override
	public void statusChanged(final RemoteDebugStatusMessage statusMsg) {
		notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
			@Override
			public void execute(IRemoteDebugCtrlObserver observer) {
				observer.onStatusChanged(statusMsg);
			}
		});
	}

	@Override
	public void appExit() {
		notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
			@Override
			public void execute(IRemoteDebugCtrlObserver observer) {
				observer.onAppExit();
			}
		});
	}

	@Override
	public void logSettingsToLog() {
		notifyObserver(new INotificationAction<IRemoteDebugCtrlObserver>() {
			@Override
			public void execute(IRemoteDebugCtrlObserver observer) {
				observer.onLogSettingsToLog();
			}
		});
	}

	@Override
	public String getLocationString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n").append("Location:").append("\n");
		Location best = null;
		try {
			LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			builder.append("\t").append("not permitted").append("\n");
			return builder.toString();
		}
		if (best == null) {
			builder.append("\t").append("unknown").append("\n");
		} else {
			builder.append("\t").append("Provider").append(": ").append(best.getProvider()).append("\n")
					.append("\t").append("Latitude").append(": ").append(best.getLatitude()).append("\n")
					.append("\t").append("Longitude").append(": ").append(best.getLongitude()).append("\n")
					.append("\t").append("Accuracy").append(": ").append(best.getAccuracy()).append("\n");
		}
		return builder.toString();
	}

	// ISendLogObserver: the log sending started by "log advanced send"

	@Override
	public void OnSendLogArchiveCreated() {
	}

	@Override
	public void OnSendLogArchiveCreationFailed() {
		sendError("log archive could not be created");
	}

	@Override
	public void OnSendLogCanceled() {
		sendError("log sending cancelled");
	}

	@Override
	public void OnSendLogFailed() {
		sendError("log sending failed");
	}

	@Override
	public void OnSendLogFailed(String message) {
		sendError("log sending failed: " + message);
	}

	@Override
	public void OnSendLogSuccess(String fileName) {
		try {
			sendResponse("log sent: " + fileName + "\n");
		} catch (RemoteDebugException e) {
			Log.w(LOG_TAG, "could not report the sent log: " + e.getMessage());
		}
	}

	@Override
	public void shutDown() throws Throwable {
		disconnect();
	}
}
