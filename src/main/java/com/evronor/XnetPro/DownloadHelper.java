/*
 * Opens HTTP connections, checks their content type and streams a body to a file. A caller opens
 * with openConnection, may test matchesContentType, then passes the same connection to
 * downloadToFile, which reads, reports progress through ProgressCallback and always disconnects.
 */
package com.evronor.XnetPro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP download steps shared by the downloaders.
 */
public final class DownloadHelper
{
	/**
	 * Told of a download's progress; publishProgress returns true when the download is cancelled.
	 */
	public interface ProgressCallback
	{
		/**
		 * Called after every chunk with the running byte total; returning true stops the download
		 * and its file is deleted.
		 */
		boolean publishProgress(long progressBytes);

		void setTotalBytes(long totalBytes);

		int getBufferSize();
	}

	private DownloadHelper()
	{
	}

	/**
	 * Opens an HTTP connection to pUrl. A null accept header or user agent is not sent.
	 */
	public static HttpURLConnection openConnection(String pUrl, String pAcceptHeader, String pUserAgent,
			int pConnectTimeoutMs, int pReadTimeoutMs) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(pUrl).openConnection();
		conn.setConnectTimeout(pConnectTimeoutMs);
		conn.setReadTimeout(pReadTimeoutMs);
		if (pAcceptHeader != null) {
			conn.setRequestProperty("Accept", pAcceptHeader);
		}
		if (pUserAgent != null) {
			conn.setRequestProperty("User-Agent", pUserAgent);
		}
		return conn;
	}

	/**
	 * True when the response's content type, without its parameters, is one of pTypes (ignoring
	 * case).
	 */
	public static boolean matchesContentType(HttpURLConnection pConn, Collection<String> pTypes)
	{
		String type = pConn.getContentType();
		if (type == null) {
			return false;
		}
		// Drops parameters before comparing, so "audio/mpeg; charset=UTF-8" is compared as
		// "audio/mpeg".
		int p = type.indexOf(';');
		if (p >= 0) {
			type = type.substring(0, p);
		}
		type = type.trim();
		for (String t : pTypes) {
			if (type.equalsIgnoreCase(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the response body into pFile, reporting the bytes written after each read. A
	 * cancelled or failed download leaves no file behind.
	 */
	public static void downloadToFile(HttpURLConnection pConn, File pFile, ProgressCallback pCallback) throws IOException
	{
		boolean complete = false;
		try {
			InputStream in = pConn.getInputStream();
			// getContentLengthLong gives -1 when the server sends no length; clamping makes that
			// 0, so a total of 0 means unknown.
			pCallback.setTotalBytes(Math.max(pConn.getContentLengthLong(), 0));
			// The callback chooses the chunk size, which is also the most bytes between two
			// progress reports.
			byte[] buffer = new byte[pCallback.getBufferSize()];
			long progress = 0;
			try (OutputStream out = new FileOutputStream(pFile)) {
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					progress += n;
					// Returning here leaves complete false, so the outer finally deletes the
					// partly written file; the output stream has already been closed by
					// try-with-resources.
					if (pCallback.publishProgress(progress)) {
						return;
					}
				}
				complete = true;
			} finally {
				in.close();
			}
		} finally {
			// Runs on success, cancel and exception alike: the connection is released and any file
			// that did not finish is removed.
			pConn.disconnect();
			if (!complete) {
				pFile.delete();
			}
		}
	}
}
