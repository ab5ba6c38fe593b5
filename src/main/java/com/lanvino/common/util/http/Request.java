package com.lanvino.common.util.http;

import java.net.HttpURLConnection;

/**
 * A request that is handed the connection it goes through (see OkHttpStack).
 */
public interface Request {
	void setConnection(HttpURLConnection connection);
}
