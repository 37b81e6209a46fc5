/*
 * Abstract ContentProvider base that keeps a per-thread Boolean named inBatchOperation.
 */
package com.evronor.XnetPro;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inBatchOperation = new ThreadLocal<Boolean>();
}
