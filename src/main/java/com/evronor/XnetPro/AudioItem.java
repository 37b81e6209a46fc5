/*
 * Describes one playable track and classifies its uri: http or https counts as web and
 * downloadable, and a relative path without a scheme counts as an asset. There are two kinds of
 * sameness: equals compares every field exactly, while isSameItem compares only normalised uris,
 * ignoring case. Parcelling writes the seven fields in a fixed order, and CREATOR must read them
 * back in that same order.
 */
package com.evronor.XnetPro;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a live stream or a file, on the web or among the app's assets. It is
 * Parcelable, so it crosses saved state and intents.
 */
public class AudioItem implements Parcelable
{
	public enum ItemType
	{
		FILE, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public ItemType type;

	public AudioItem(String uri, String title, String description, ItemType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return new AudioItem("", "", "", ItemType.FILE);
	}

	public boolean isWebUri()
	{
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	/**
	 * A uri without a scheme or a leading slash names a file among the app's assets, relative to
	 * the playlist's folder.
	 */
	public boolean isAsset()
	{
		return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
	}

	public boolean isDownloadable()
	{
		return isWebUri();
	}

	/**
	 * Trims the uri and drops trailing slashes, so "http://a/b/" and " http://a/b" compare equal.
	 */
	public static String normalizeUri(String uri)
	{
		// Requires a non-null uri; isSameItem checks both uris for null before calling this.
		String result = uri.trim();
		while (result.endsWith("/"))
		{
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Two items are the same track when their normalised uris match, ignoring case.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof AudioItem))
		{
			return false;
		}
		AudioItem other = (AudioItem) o;
		return type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
				&& TextUtils.equals(album, other.album) && TextUtils.equals(artist, other.artist)
				&& TextUtils.equals(year, other.year) && TextUtils.equals(description, other.description);
	}

	@Override
	public int hashCode()
	{
		// Hashes only uri, a field that equals also compares, so equal items always have the same
		// hash.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
		// Stored by constant name, and CREATOR turns it back with ItemType.valueOf.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String uri = in.readString();
			String title = in.readString();
			String album = in.readString();
			String artist = in.readString();
			String year = in.readString();
			// Reads follow the written order. Description is read before type here because Java
			// evaluates constructor arguments left to right.
			AudioItem item = new AudioItem(uri, title, in.readString(), ItemType.valueOf(in.readString()));
			item.album = album;
			item.artist = artist;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
