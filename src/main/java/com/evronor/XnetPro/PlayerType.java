/*
 * The single way playback gets audio; PodcastPreferences stores it by name.
 */
package com.evronor.XnetPro;

/**
 * How the player gets a track's audio: STREAM plays it from its URI as it arrives.
 */
public enum PlayerType
{
	STREAM
}
