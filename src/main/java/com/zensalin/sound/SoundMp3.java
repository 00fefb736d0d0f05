/*
 * Wraps a native MP3 encoder reached through JNI. The constructor passes every Mp3Builder setting
 * to initialize, and encode, flush and close forward to native calls. The native methods are
 * static and take no handle, so encoder state lives on the native side, not in this object. The
 * library loads when the class is first initialized.
 */
package com.zensalin.sound;

public class SoundMp3 {
    static{
        // Load the JNI shared library
        System.loadLibrary("sound");
    }

    public SoundMp3(Mp3Builder builder){
        init(builder);
    }

    private void init(Mp3Builder builder){
        initialize(
            builder.bitrate, 
            builder.inSampleRate,
            builder.channels,
            builder.outSampleRate,
            builder.quality,
            toNativeMode(builder.mode),
            toNativeVbrMode(builder.vbrMode),
            builder.vbrQuality,
            builder.avgBitrate,
            builder.lowpassFreq,
            builder.highpassFreq,
            builder.freeFormat,
            builder.albumArt,
            builder.title,
            builder.artist,
            builder.album,
            builder.comment
        );
    }

    /**
     * Passes both sample arrays and the sample count per channel. Callers treat the result as the
     * number of MP3 bytes written into outputBuffer and write nothing when it is not positive.
     */
    public int encode(short[] leftCh, short[] rightCh, int numOfSamples, byte[] outputBuffer){
        return mp3Encode(leftCh, rightCh, numOfSamples, outputBuffer);
    }
    public void close(){
        mp3Close();
    }
    /**
     * Writes any remaining encoded data into outputBuffer and returns its length, as encode does.
     */
    public int flush(byte[] outputBuffer){
        return mp3Flush(outputBuffer);
    }

    private static native void mp3Close();
    private static native int  mp3Flush(byte[] outputBuffer);
    private static native int  mp3Encode(short[] leftCh, short[] rightCh, int numOfSamples, byte[] outputBuffer);

    private static native void  initialize(
        int bitrate, int inSampleRate,
        int channels,int outSampleRate,
        float quality, int mode, int vbr,
        int  vbrQuality,
        int  avgBitrate,
        int  lowpassFreq,
        int  highpassFreq,
        int  freeFormat,
        String albumArt,
        String title,
        String artist,
        String album,
        String comment  );

    /**
     * Turns the enum into the integer that native initialize takes. An unmatched value yields -1,
     * and a null mode throws NullPointerException at the switch.
     */
    private static int toNativeMode(Mp3Builder.Mode mode){
        switch ( mode ){
            case MONO:
                return 3;
            case STEREO:
                return 0;
            case JSTEREO:
                return 1;
            case DEFAULT:
                return 4;
        }
        return -1;
    }
    /**
     * Translates the VBR setting the same way, with -1 as the unmatched result.
     */
    private static int toNativeVbrMode(Mp3Builder.VbrMode vbrMode){
        switch ( vbrMode ){
            case VBR_OFF:
                return 0;
            case VBR_RH:
                return 2;
            case VBR_ABR:
                return 3;
            case VBR_MTRH:
                return 4;
            case VBR_DEFAUT:
                return 6;
        }
        return -1;
    }
}
