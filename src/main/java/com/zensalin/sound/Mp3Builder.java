/*
 * Collects encoder settings in package-private fields that start with defaults. Chained setters
 * change the input rate, the channel count and the output rate. build hands the whole object to
 * the SoundMp3 constructor.
 */
package com.zensalin.sound;

/**
 * The settings of an MP3 encoder (SoundMp3): the input, the output and the ID3 tags. The
 * defaults give a 128 kbit/s constant bit rate mono MP3 at 44.1 kHz.
 */
public class Mp3Builder {

    public enum Mode {
        STEREO, JSTEREO, MONO, DEFAULT
    }

    public enum VbrMode {
        VBR_OFF, VBR_RH, VBR_ABR, VBR_MTRH, VBR_DEFAUT
    }

    int inSampleRate = 44100;
    int channels = 1;
    int bitrate = 128;
    /** The sample rate of the MP3 that is written (Hz). */
    int outSampleRate = 44100;
    float quality = 5;
    Mode mode = Mode.MONO;
    VbrMode vbrMode = VbrMode.VBR_OFF;
    int vbrQuality = 5;
    int avgBitrate = 128;
    int lowpassFreq = -1;
    int highpassFreq = -1;
    int freeFormat = 0;
    String albumArt;
    String title;
    String artist;
    String album;
    String comment;

    public Mp3Builder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public Mp3Builder setChannels(int channels) {
        this.channels = channels;
        // The channel count also sets the mode: 1 gives MONO, and any other count, such as 2,
        // gives JSTEREO.
        this.mode = channels == 1 ? Mode.MONO : Mode.JSTEREO;
        return this;
    }

    public Mp3Builder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    public SoundMp3 build() {
        // Each call constructs a new SoundMp3 from this builder as it stands.
        return new SoundMp3(this);
    }
}
