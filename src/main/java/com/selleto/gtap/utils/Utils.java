/*
 * Static helpers: HTTP clients built on a TLS context that uses OpenTrustManager, stream and file
 * copying, recursive deletion, email checks, download-folder files and MD5 hex digests. The timed
 * client wraps the plain one. The file copy, IOUtils and ImageLoader all reuse the stream copy.
 */
package com.selleto.gtap.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Patterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class Utils {

	/**
	 * A client that trusts every server certificate. The SSLSocketFactory is android-all's
	 * (first on the classpath and in Robolectric's sandbox), which takes a JSSE factory.
	 */
	public static HttpClient getNewHttpClient() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[] { new OpenTrustManager() }, null);
			return HttpRequestManager.getClient(new SSLSocketFactory(sc.getSocketFactory()));
		} catch (Exception e) {
			// Any failure while building the TLS context falls back to a default client, so a
			// client is always returned.
			return new DefaultHttpClient();
		}
	}

	public static HttpClient getNewHttpClient(int timeoutMs) {
		HttpClient client = getNewHttpClient();
		// The same value serves as the connect and the read timeout; 5000 makes each wait give up
		// after five seconds.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutMs);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeoutMs);
		return client;
	}

	/**
	 * Copies until the end of in; neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 only at end of stream and may fill less than the buffer, so only n bytes
		// are written.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	public static void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		// The nested finally blocks close out before in, and still close in if opening dst throws.
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes the content of file; file itself only if deleteRoot.
	 */
	public static void deleteRecursive(File file, boolean deleteRoot) {
		// listFiles returns null for a plain file or an unreadable folder, which ends the
		// recursion there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are always deleted, because a folder can only be removed once it is
				// empty.
				deleteRecursive(child, true);
			}
		}
		if (deleteRoot) {
			file.delete();
		}
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static File getDownloadFile(Context context, String name) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of s.
	 */
	public static String MD5EncodeString(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps leading zeros and prints a byte unsigned, e.g. -1 as ff, so the
				// 16-byte digest gives 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are standard on Java platforms, so this exception is not expected and
			// is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
