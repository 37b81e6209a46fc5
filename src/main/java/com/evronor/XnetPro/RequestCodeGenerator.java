/*
 * Hands out request codes from one process-wide counter, so each call returns a different code.
 */
package com.evronor.XnetPro;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a different one on each call, so that no two
 * PendingIntents share one.
 */
public class RequestCodeGenerator
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	public static int next()
	{
		// The first code is 1; the atomic increment keeps concurrent callers from getting the same
		// value, and the count restarts in each new process.
		return lastCode.incrementAndGet();
	}
}
