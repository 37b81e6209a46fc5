/*
 * Parses the body of a 7.html statistics page into six numbers and a song title. parse strips
 * tags, splits on commas and returns the shared EMPTY instance whenever the page lacks seven
 * fields or a number does not parse.
 */
package com.evronor.XnetPro;

/**
 * A live station's statistics from its Shoutcast v1 server's /7.html page, whose body is
 * "current listeners,status,peak,max,unique,bitrate,song title" inside simple HTML tags.
 */
public class StreamInfo
{
	/**
	 * Six zeros and an empty title; parse returns this same object on every failure, which keeps
	 * comparison by reference valid.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(new int[6], "");

	public final int currentListeners;
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	private StreamInfo(int[] numbers, String songTitle)
	{
		currentListeners = numbers[0];
		online = numbers[1];
		peakListeners = numbers[2];
		maxListeners = numbers[3];
		uniqueListeners = numbers[4];
		bitrate = numbers[5];
		this.songTitle = songTitle;
	}

	/** The one instance that stands for no info; callers compare with it by reference. */
	public static StreamInfo empty()
	{
		return EMPTY;
	}

	/** The info on a 7.html page, or empty() when the page is not one. */
	static StreamInfo parse(String page)
	{
		// The song title is the rest after the sixth comma: it may hold commas of its own.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);

		// Fewer than seven fields means fewer than six commas, so the page is not a statistics
		// line.
		if (fields.length < 7)
		{
			return EMPTY;
		}

		int[] numbers = new int[6];

		try
		{
			for (int i = 0; i < numbers.length; i++)
			{
				// Any one field that is not an integer makes the whole page count as no info.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch (NumberFormatException e)
		{
			return EMPTY;
		}

		// For "<body>12,1,40,100,30,128,Artist - Song, Live</body>" the tags go, the numbers are
		// 12, 1, 40, 100, 30 and 128, and the title is "Artist - Song, Live".
		return new StreamInfo(numbers, fields[6].trim());
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
