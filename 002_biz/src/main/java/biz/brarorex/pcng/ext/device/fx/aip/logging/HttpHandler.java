/*
 * Collects formatted log lines in memory and posts them as JSON to a configured URL once the
 * buffer holds at least the trigger count, and again on close for whatever is left. publish splits
 * each record into lines, publishRemotely sends a batch from a short-lived thread, and
 * serializeRequest builds the request body. The line buffer is shared state, guarded by the
 * synchronized publish and close.
 */
package biz.brarorex.pcng.ext.device.fx.aip.logging;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class HttpHandler extends BaseLogHandler {
	private static HttpHandler _handler;

	final URL _url;

	final List _linesBuffered;

	final int _triggerFrequency;

	/**
	 * A new handler replaces the cached one when either the URL or the trigger count differs.
	 */
	static synchronized HttpHandler getInstance(URL url, int triggerFrequency) throws IOException {
		if (_handler == null || !url.equals(_handler._url) || triggerFrequency != _handler._triggerFrequency) {
			_handler = new HttpHandler(url, triggerFrequency);
		}

		return _handler;
	}

	private HttpHandler(URL url, int triggerFrequency) throws IOException {
		_url = url;
		_triggerFrequency = triggerFrequency;

		// A negative trigger count makes this ArrayList constructor throw
		// IllegalArgumentException.
		_linesBuffered = new ArrayList(_triggerFrequency);
	}

	public synchronized void publish(LogRecord record) {
		super.publish(record);

		String formatted = getFormatter().format(record);

		// split drops trailing empty strings, so a record whose text is only separators yields no
		// lines and is handled by the branch below.
		String[] lines = formatted.split(XCPUtils.LINE_SEPARATOR);
		if (lines.length == 0) {
			// No line of its own: append the output to the last buffered line
			String line = (_linesBuffered.size() == 0) ? "" : (String) _linesBuffered.remove(_linesBuffered.size() - 1);
			_linesBuffered.add(XCPUtils.trimNonAscii(line.concat(formatted)));
		} else {
			for (int i = 0; i < lines.length; i++) {
				_linesBuffered.add(XCPUtils.trimNonAscii(lines[i]));
			}
		}

		// With a trigger count of 5, the fifth buffered line sends all five; a count of 0 or 1
		// sends after every record.
		if (_linesBuffered.size() >= _triggerFrequency) {
			publishRemotely(_linesBuffered);

			// Clear lines buffer once published remotely
			_linesBuffered.clear();
		}
	}

	public synchronized void close() throws SecurityException {
		super.close();

		// Send pending lines, then clear lines buffer when handler is closed.
		if (!_linesBuffered.isEmpty()) {
			publishRemotely(_linesBuffered);
		}
		_linesBuffered.clear();
	}

	private void publishRemotely(final List lines) {
		// Post on a worker thread, waiting at most one second for it
		final String request = serializeRequest(lines);
		final int lineCount = lines.size();
		Thread publisher = new Thread(new Runnable() {
			public void run() {
				Map headers = new HashMap();
				headers.put("Content-Type", "application/json");

				try {
					XCPUtils.httpPost(HttpHandler.this._url, headers, request);
				} catch (Exception e) {
					System.err.println(
							new StringBuffer().append("Failed to publish ").append(lineCount)
									.append(" lines to remote log: ").append(e).toString());
				}
			}
		});

		publisher.start();

		try {
			// After one second the caller moves on while the post may still be running. An
			// interrupt is restored on the current thread rather than swallowed.
			publisher.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Produces a body such as {"lines":["a","b"]} for two buffered lines.
	 */
	static String serializeRequest(List lines) {
		JSONArray lineArray = new JSONArray();
		lineArray.addAll(lines);

		JSONObject json = new JSONObject();
		json.put("lines", lineArray);

		return json.toJSONString();
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HttpHandler").append(" [");
		if (_url != null) {
			builder.append("_url").append("=").append(_url);
		}

		builder.append(", ").append("_triggerFrequency").append("=").append(_triggerFrequency);
		builder.append("]");
		return builder.toString();
	}
}
