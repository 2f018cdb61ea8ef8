package com.garmerex.android.audio;

/**
* Base class of the audio stream parsers.
*/
public abstract class AudioParser
{
}
