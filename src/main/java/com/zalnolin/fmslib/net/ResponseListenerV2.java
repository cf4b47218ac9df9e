package com.zalnolin.fmslib.net;

import com.squareup.okhttp.Headers;

import java.io.InputStream;

/**
 * Extends ResponseListener to get response headers as well to the response body
 */
public interface ResponseListenerV2 extends ResponseListener {
	/**
	 * OkhttpAsynchronousSender calls this instead of the one-argument method whenever the listener
	 * implements this interface.
	 */
	void onResponseReceivedSuccess(final InputStream responseStream, final Headers headers);

	/**
	 * @deprecated Please use the longer method signature instead to access the response headers
	 */
	@Override
	@Deprecated
	void onResponseReceivedSuccess(final InputStream responseStream);
}
