/*
 * Repeats a task every 500 ms on the handler of the thread that built it; the wrapper runs the
 * task, then reposts itself only while running is true, so clearing running ends the loop after
 * the current run.
 */
package com.evronor.XnetPro;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds on the main thread while running is set; the owner
 * posts runnable to start it and removes it to stop it.
 */
final class BlinkTimer
{
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable runnable;

	BlinkTimer(final Runnable task)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				if (running)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
