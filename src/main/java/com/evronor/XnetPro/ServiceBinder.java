/*
 * Binder that lets local clients reach their service through a weak reference.
 */
package com.evronor.XnetPro;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends android.os.Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		// serviceRef.get() returns null once the service has been garbage-collected, so clients
		// must check it.
		serviceRef = new WeakReference<T>(service);
	}
}
