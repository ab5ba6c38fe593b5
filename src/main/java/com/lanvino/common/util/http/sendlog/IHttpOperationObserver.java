package com.lanvino.common.util.http.sendlog;

import com.lanvino.common.util.BriaError;

/**
 * Told how an HttpOperation ended.
 */
public interface IHttpOperationObserver {
	void OnHttpOperationSucceeded(HttpOperation operation);

	void OnHttpOperationFailed(HttpOperation operation, BriaError error);
}
