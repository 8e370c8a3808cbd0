/*
 * Sends GET requests through one OkHttp client and reports each outcome to a CompletionHandler as
 * a Client.ResponseInfo. Transport failures are mapped to negative client codes; a 200 reply is
 * parsed into a JSONObject, and other statuses are passed on unparsed. In both callbacks the
 * result is handed to AsyncRun.run before complete() is called, so the handler is not invoked
 * directly from OkHttp's callback thread code.
 */
package com.nordarex.wsviewhelpersdk.http;

import com.nordarex.wsviewhelpersdk.util.AsyncRun;
import com.nordarex.wsviewhelpersdk.util.OsUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Client {
	private static final String TAG = "Client";
	/**
	 * The device model name is URL-encoded so that spaces or other characters in it remain legal
	 * in a header value.
	 */
	private final String user_agent ="Android:"+ URLEncoder.encode(OsUtil.getModelName());
	private final OkHttpClient httpClient;

	/**
	 * Both timeouts are in seconds, and the built client is reused for every call on this
	 * instance.
	 */
	public Client(int connectTimeOut,int readTimeOut) {
		httpClient = new OkHttpClient().newBuilder()
				.connectTimeout(connectTimeOut, TimeUnit.SECONDS)
				.readTimeout(readTimeOut, TimeUnit.SECONDS)
				.build();
	}

	/**
	 * Defaults to 10-second connect and read timeouts.
	 */
	public Client(){
		this(10,10);
	}

	public void asyncSend(final String url,
	                      final Map<String, String> headers,
	                      final CompletionHandler completionHandler) {
		Request.Builder requestBuilder = new Request.Builder().url(url).get();
		// header() sets User-Agent, but the loop below uses addHeader, so a User-Agent key in
		// headers adds a second value rather than replacing this one.
		requestBuilder.header("User-Agent", user_agent);
		// A null map skips extra headers entirely; each entry's key and value are added as they
		// are.
		if (headers != null && headers.keySet() != null) {
			Set<String> keys = headers.keySet();
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				requestBuilder.addHeader(key, headers.get(key));
			}
		}

		Request request = requestBuilder.build();
		Call call = httpClient.newCall(request);
		// enqueue returns at once; the request runs on OkHttp's dispatcher and exactly one of the
		// two callbacks fires.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Checks run in order and the first match wins: UnknownHostException gives -1003,
				// a message starting with "Broken pipe" gives -1005, a timeout gives -1002, and a
				// ConnectException gives -1004; anything else stays -1001.
				int code = ResponseInfo.NetworkError;
				String errorMsg = e.getMessage();
				if (e instanceof UnknownHostException) {
					code = ResponseInfo.UnknownHost;
				} else if (errorMsg != null && errorMsg.indexOf("Broken pipe") == 0) {
					code = ResponseInfo.NetworkConnectionLost;
				} else if (e instanceof SocketTimeoutException) {
					code = ResponseInfo.TimedOut;
				} else if (e instanceof ConnectException) {
					code = ResponseInfo.CannotConnectToHost;
				}
				final ResponseInfo info = new ResponseInfo(code, errorMsg, null);
				AsyncRun.run(new Runnable() {
					@Override
					public void run() {
						completionHandler.complete(info);
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Any status other than 200 is passed on as it is, with a null result and a null
				// errorMsg, and its body is closed unread. Only a 200 body is read and parsed.
				int code = response.code();
				String errorMsg = null;
				JSONObject json = null;
				if (code == 200) {
					try {
						// string() reads and closes the body. A JSONException leaves json null,
						// which turns the result into code -1006 with an error message.
						json = new JSONObject(response.body().string().trim());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (json == null) {
						code = ResponseInfo.ResponseParseError;
						errorMsg = "The Response info is illegal ";
					}
				} else {
					response.close();
				}
				final ResponseInfo info = new ResponseInfo(code, errorMsg, json);
				AsyncRun.run(new Runnable() {
					@Override
					public void run() {
						completionHandler.complete(info);
					}
				});

			}
		});

	}

	public static interface CompletionHandler {
		public void complete(ResponseInfo responseInfo);
	}

	/**
	 * statusCode holds either a real HTTP status or one of the negative codes below, which can
	 * never collide with HTTP statuses since those are positive.
	 */
	public static class ResponseInfo {
		public static final int NetworkError = -1001;
		public static final int TimedOut = -1002;
		public static final int UnknownHost = -1003;
		public static final int CannotConnectToHost = -1004;
		public static final int NetworkConnectionLost = -1005;
		public static final int ResponseParseError = -1006;

		private JSONObject result;
		private String errorMsg;
		private int statusCode;

		public int getStatusCode(){
			return statusCode;
		}

		public String getErrorMsg() {
			return errorMsg;
		}

		public JSONObject getResult() {
			return result;
		}

		public ResponseInfo(int statusCode,String errorMsg,JSONObject result){
			this.statusCode = statusCode;
			this.errorMsg = errorMsg;
			this.result = result;
		}

	}


}
