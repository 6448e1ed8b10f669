/*
 * Holds one POST request in a form the retry queue can store and rebuild later. encodeRequest
 * copies the URL, the Event-Date header, the body and the Retry-Count header out of a post.
 * restoreHttpRequest raises the count, rewrites it in the URL and rebuilds a form-encoded POST
 * with common headers. id stays 0 until the record is read back from the queue.
 */
package jp.zenvanex.omotenashi.common;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class RetryData {
	public String url;
	public String event_date;
	public String body;
	public int count;
	public long id;

	public RetryData() {
	}

	public RetryData(long id, String url, String event_date, String body, int count) {
		this.id = id;
		this.url = url;
		this.event_date = event_date;
		this.body = body;
		this.count = count;
	}

	// エンキューするためHttpPostを適切なオブジェクトに詰め直す
	public static RetryData encodeRequest(HttpPost post) {
		String url = post.getURI().toString();
		// Both Event-Date and Retry-Count headers are required: indexing [0] on an empty header
		// array throws, and a non-numeric count throws NumberFormatException.
		String event_date = post.getHeaders("Event-Date")[0].getValue();
		String body = "";

		try {
			// If the entity can't be read, the empty string is stored as the body.
			body = EntityUtils.toString(post.getEntity());
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int count = Integer.valueOf(post.getHeaders("Retry-Count")[0].getValue());
		return new RetryData(0, url, event_date, body, count);
	}

	private String setRetryCountEncodedInUrl(String url, int count) {
		// Rewrites every RETRY_COUNT=<digits> match, e.g. "RETRY_COUNT=2" with count 3 becomes
		// "RETRY_COUNT=3"; a URL without the parameter comes back unchanged.
		return url.replaceAll("RETRY_COUNT=\\d+", String.format("RETRY_COUNT=%d", count));
	}

	// 保持したデータからリトライ用のHttpPostを復元
	public HttpRequestBase restoreHttpRequest(Context context) {
		try {
			// The pre-increment changes this.count, so each call raises it by one even if building
			// then fails; the URL and the headers get the same new value.
			String tmpUrl = setRetryCountEncodedInUrl(this.url, ++this.count);
			HttpPost post = new HttpPost(new URI(tmpUrl));

			StringEntity entity = new StringEntity(this.body);
			post.setEntity(entity);
			CommonHeaderBuilder.setCommonHeaders(context, post, this.event_date, this.count);
			post.setHeader("Content-type", "application/x-www-form-urlencoded");

			return post;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return null;
	}

}
