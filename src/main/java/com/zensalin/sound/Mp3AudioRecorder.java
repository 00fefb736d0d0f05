/*
 * Captures audio from an AudioRecord, encodes it to MP3 through SoundMp3 and writes the bytes to a
 * file. create builds recorders at falling sample rates until one initializes. The constructor
 * sizes the buffers and attaches a position listener. Every notification period, that listener
 * reads one buffer of PCM, amplifies it if asked, encodes it and appends the result to a buffered
 * output stream. The listener and the lifecycle methods share pcmBuffer, mp3Buffer, encoder,
 * outputStream and state: prepare allocates or opens them, and stop or release flushes and closes
 * them.
 */
package com.zensalin.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import il.co.dorvinor.callrecorder.yoni.recorder.RecordingHelper;
import com.zensalin.callrecorder.common.Logger;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records PCM from an AudioRecord and encodes it to an MP3 file. The constructor leaves the
 * recorder INITIALIZING or ERROR. Then setOutputPath, prepare moves it to READY, start to
 * RECORDING, and stop or release to STOPPED. Calls made in the wrong state set ERROR.
 */
public class Mp3AudioRecorder
{

    private static final String tag = "Mp3AudioRecorder";

    /**
     * Its periodic callback does all the encoding while recording, so nothing reaches the file
     * unless notifications arrive.
     */
    private AudioRecord.OnRecordPositionUpdateListener positionListener;

    public enum State { INITIALIZING, READY, RECORDING, ERROR, STOPPED };


    /**
     * create tries these in this order, highest first, each with mono 16-bit PCM.
     */
    private static final int[] sampleRates = new int[] { 44100, 22050, 11025, 8000 };

    public static Mp3AudioRecorder create(int audioSource, int configId)
    {
        // Try each sample rate until one initializes or none are left
        int index = 0;
        Mp3AudioRecorder rec;
        // If no rate initializes, the recorder built for 8000 Hz is returned in ERROR state, so
        // callers must check getState.
        do {
            rec = new Mp3AudioRecorder(audioSource,
                    Mp3AudioRecorder.sampleRates[index], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, configId);
            index++;
        } while (rec.getState() != Mp3AudioRecorder.State.INITIALIZING && index < Mp3AudioRecorder.sampleRates.length);
        return rec;
    }

    /**
     * Below API 16 this returns false without touching the NoiseSuppressor class, which does not
     * exist there.
     */
    public static boolean isNoiseSuppressorAvailable(){
        return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) ? NoiseSuppressor.isAvailable() : false;
    }

    /**
     * Scales samples in place with 12-bit fixed point. Gain 2.5 gives mult 10240, so a sample of
     * 10000 becomes 10000*10240>>12 = 25000, while 20000 would give 50000 and is clamped. Clamping
     * is symmetric to -32767..32767, so -32768 is never produced.
     */
    private void applyGain(short[] buffer, float gain){
        final int mult = (int)(gain * (1 << 12));
        for( int i=0; i<buffer.length; ++i ){
            int value = (buffer[i] * mult) >> 12;
            if( value > Short.MAX_VALUE ){
                value = Short.MAX_VALUE;
            } else if( value < -Short.MAX_VALUE ){
                value = -Short.MAX_VALUE;
            }
            buffer[i] = (short) value;
        }
    }

    private SoundMp3 encoder;
    private AudioRecord audioRecord = null;
    private int audioFormat,  bufferSizeBytes, channels, sampleRate, notificationPeriod;
    private short bitsPerSample;
    private String outputPath = null;
    private State state;
    /**
     * The listener applies gain only when it is at least 2.0; smaller values, including this
     * default, leave samples unchanged.
     */
    private float gain = 1.0f;
    private boolean noiseSuppression = false;
    private BufferedOutputStream outputStream;
    private short[] pcmBuffer;
    private byte[] mp3Buffer;
    private int configId = 0;
    public Mp3AudioRecorder( int audioSource, int aSampleRate, int aChannelConfig, int aAudioFormat, int aConfigId)
    {
        positionListener =  new AudioRecord.OnRecordPositionUpdateListener() {
            @Override
            public void onPeriodicNotification(AudioRecord recorder)
            {

                // Once stop or release has set STOPPED, audioRecord may already be released, so
                // the callback returns before reading.
                if (state == State.STOPPED) {
                    Log.d(Mp3AudioRecorder.this.getClass().getName(), "recorder stopped");
                    return;
                }
                // Reads at most one pcmBuffer of samples. A zero or negative result, meaning no
                // data or an error code, skips encoding for this period.
                int numOfRead = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);
                if (numOfRead > 0) {
                    if( gain >= 2.0F ) {
                        applyGain(pcmBuffer, gain);
                    }
                    // The same buffer is passed as both left and right channel, with numOfRead as
                    // the sample count.
                    int numOfEncoded = encoder.encode(pcmBuffer, pcmBuffer, numOfRead, mp3Buffer);
                    if (numOfEncoded > 0) {
                        try {
                            // A write failure is only printed, so recording goes on and later
                            // buffers are still written.
                            outputStream.write(mp3Buffer, 0, numOfEncoded);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            @Override
            public void onMarkerReached(AudioRecord recorder)
            {
            }
        };
        try
        {
            configId = aConfigId;
            sampleRate = aSampleRate;
            audioFormat = aAudioFormat;
            // Any channel config other than CHANNEL_IN_MONO counts as two channels, and any format
            // other than 16-bit PCM counts as 8-bit.
            channels = (aChannelConfig == AudioFormat.CHANNEL_IN_MONO) ? 1: 2;
            bitsPerSample = (AudioFormat.ENCODING_PCM_16BIT == aAudioFormat) ? (short)16: (short)8;
            notificationPeriod = sampleRate  * 120 / 1000; // 120 ms of audio

            // The AudioRecord buffer holds two periods: at 44100 Hz mono 16-bit,
            // notificationPeriod is 5292 frames and bufferSizeBytes is 2*5292*1*16/8 = 21168.
            bufferSizeBytes = 2 * notificationPeriod * channels * bitsPerSample / 8;
            if( bufferSizeBytes < AudioRecord.getMinBufferSize(aSampleRate, aChannelConfig, aAudioFormat) )
            {
                // Check to make sure buffer size is not smaller than the smallest allowed one
                bufferSizeBytes = AudioRecord.getMinBufferSize(aSampleRate, aChannelConfig, aAudioFormat);
                // Set notification period accordingly
                notificationPeriod = bufferSizeBytes / (2 * channels * bitsPerSample / 8);
                Log.w(Mp3AudioRecorder.class.getName(), "Increasing buffer size to " + Integer.toString(bufferSizeBytes));
            }
            audioRecord = new AudioRecord(audioSource, sampleRate, aChannelConfig, aAudioFormat, bufferSizeBytes);
            // An AudioRecord that failed to initialize becomes an exception, so the catch block
            // sets ERROR and frees what was built.
            if( audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            {
                throw new Exception("AudioRecord initialization failed");
            }
            audioRecord.setRecordPositionUpdateListener(positionListener);
            audioRecord.setPositionNotificationPeriod(notificationPeriod);
            // The path is cleared here, so setOutputPath has to follow construction.
            outputPath = null;
            // Input and output rates are both sampleRate, so the encoder is asked for no
            // resampling.
            Mp3Builder mp3Builder = new Mp3Builder();
            mp3Builder.setInSampleRate(sampleRate);
            mp3Builder.setChannels(channels);
            mp3Builder.setOutSampleRate(sampleRate);
            encoder = mp3Builder.build();
            int apiLevel = android.os.Build.VERSION.SDK_INT;

            // Only config ids 1 and 2 act, and only on API 21+ with a non-null RecordingHelper.getInstance().
            // Case 1 calls startPhaseTwo when startPhaseOne returns false, and case 2 calls it
            // when startPhaseOne returns true.
            switch (configId) {
                case 1: {
                    if (apiLevel >= 21) {
                        if (RecordingHelper.getInstance() != null) {
                            if (!RecordingHelper.getInstance().startPhaseOne(audioRecord, audioRecord.getAudioSessionId(), 0)) {
                                RecordingHelper.getInstance().startPhaseTwo();
                            }
                        }
                    }
                }
                break;

                case 2:{
                    if (apiLevel >= 21) {
                        if (RecordingHelper.getInstance() != null) {
                            if (RecordingHelper.getInstance().startPhaseOne(audioRecord, audioRecord.getAudioSessionId(), 0)) {
                                RecordingHelper.getInstance().startPhaseTwo();
                            }
                        }
                    }
                 }
            }
            Logger.debug(tag, "mSampleRate=" + sampleRate + ", mConfigId=" + configId);
            state = State.INITIALIZING;
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                Log.e(Mp3AudioRecorder.class.getName(), e.getMessage());
            }
            else {
                Log.e(Mp3AudioRecorder.class.getName(), "Unknown error occured while initializing recording");
            }
            // The encoder is still null if the failure came before build, and audioRecord is null
            // if its constructor threw.
            state = State.ERROR;
            if( encoder != null ){
                encoder.close();
            }
            if( audioRecord != null ){
                audioRecord.release();
            }
        }
    }
    public State getState(){ return state;}

    /**
     * Opens the output file and allocates the buffers the listener uses, returning the new state.
     */
    public State prepare(){
        try
        {
            // If this is called outside INITIALIZING, for example twice, release runs first,
            // flushing and closing a READY recorder's file. The state then ends as ERROR, not
            // STOPPED.
            if( state != State.INITIALIZING )
            {
                Log.e(Mp3AudioRecorder.class.getName(), "prepare() method called on illegal state");
                release();
                state = State.ERROR;
                return state;
            }
            boolean isReady = true;
            // Non-short-circuit & evaluates both checks. A missing output path fails here before
            // any file is opened.
            isReady = isReady & (audioRecord.getState() == AudioRecord.STATE_INITIALIZED);
            isReady = isReady & (outputPath != null);
            if( !isReady ){
                Log.e(Mp3AudioRecorder.class.getName(), "prepare() method called on uninitialized recorder");
                state = State.ERROR;
                return state;
            }
            // FileOutputStream creates or truncates the file. If it cannot be opened, the catch
            // below sets ERROR.
            outputStream = new BufferedOutputStream(new FileOutputStream(outputPath));
            // Sized in shorts: at 16-bit mono, (16/8)*1/2 is 1, so the buffer holds
            // notificationPeriod samples, e.g. 5292 at 44100 Hz.
            pcmBuffer = new short[notificationPeriod * (bitsPerSample / 8) * channels / 2];
            // With 5292 samples this gives 2*5292*1.25+7200 = 20430 bytes, the space each encode
            // and flush call writes into.
            double mp3Size = 2*pcmBuffer.length;
            mp3Size *= 1.25;
            mp3Size += 7200;
            mp3Buffer = new byte[(int)mp3Size];
            // All three effects are attached to the same audio session, and each result is only
            // logged. An exception skips the remaining effects but prepare still reaches READY.
            if( noiseSuppression && Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN) {
				try {
				    Logger.info(tag, NoiseSuppressor.isAvailable() ?
				            ((NoiseSuppressor.create(audioRecord.getAudioSessionId()) == null) ?
				             "NoiseSuppressor failed :(" : "NoiseSuppressor ON") : "NoiseSuppressor not available");

				    Logger.info(tag, AutomaticGainControl.isAvailable() ?
				            ((AutomaticGainControl.create(audioRecord.getAudioSessionId()) == null) ?
				             "AutomaticGainControl failed :(" : "AutomaticGainControl ON") : "AutomaticGainControl OFF");

				    Logger.info(tag, AcousticEchoCanceler.isAvailable() ?
				            ((AcousticEchoCanceler.create(audioRecord.getAudioSessionId()) == null) ?
				             "AcousticEchoCanceler failed :(" : "AcousticEchoCanceler ON") : "AcousticEchoCanceler OFF");

				} catch (Exception e) {
				    e.printStackTrace();
				}
            }
            state = State.READY;
        }
        catch(Exception e)
        {
            if (e.getMessage() != null)
            {
                Log.e(Mp3AudioRecorder.class.getName(), e.getMessage());
            }
            else
            {
                Log.e(Mp3AudioRecorder.class.getName(), "Unknown error occured in prepare()");
            }
            state = State.ERROR;
        }
        
        return state;
    }

    public void release()
    {
        // A READY recorder that was never started still has an open file, so it is flushed and
        // closed here. A RECORDING one goes through stop, which does the same.
        if (state == State.RECORDING)
        {
            stop();
        }
        else if( state == State.READY)
        {
            try
            {
                if( encoder != null ){
                    int outputBytes = encoder.flush(mp3Buffer);
                    if ( outputBytes > 0 ){
                        outputStream.write(mp3Buffer, 0, outputBytes);
                    }
                }
                outputStream.close();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        if (audioRecord != null)
        {
            try{
                audioRecord.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After STOPPED is set, any later listener callback returns without reading.
        state = State.STOPPED;

        if( encoder != null ){
            encoder.close();
        }
    }

    public void setOutputPath(String path) {
        try {
            // Calls made in any other state are ignored without error, so this must come before
            // prepare.
            if (state == State.INITIALIZING)
            {
                outputPath = path;
            }
        } catch (Exception e) {
            if (e.getMessage() != null)
            {
                Log.e(Mp3AudioRecorder.class.getName(), e.getMessage());
            }
            else
            {
                Log.e(Mp3AudioRecorder.class.getName(), "Unknown error occured while setting output path");
            }
            state = State.ERROR;
        }
    }
    /**
     * Only prepare reads this flag, so it must be set before prepare to take effect.
     */
    public void setNoiseSuppression(boolean en){
        noiseSuppression = en;
    }
    public void setGain(float gain){
        this.gain = gain;
    }
    
    /**
     * Starts capture, then does one blocking read to confirm data flows; those samples are not
     * encoded. A negative read result sets ERROR.
     */
    public State start()
    {
        if( state == State.READY )
        {
            try {
                audioRecord.startRecording();
                state = (audioRecord.read(pcmBuffer, 0, pcmBuffer.length) >= 0)? State.RECORDING : State.ERROR;
            }
            catch(Exception e)
                {
                    e.printStackTrace();
                    state = State.ERROR;
                }
            }
        else
        {
            Log.e(Mp3AudioRecorder.class.getName(), "start() called on illegal state");
            state = State.ERROR;
        }
        return state;
     }
     
    /**
     * Valid only while RECORDING: it stops capture, flushes the remaining encoded frames into
     * mp3Buffer, writes them, closes the file and ends in STOPPED.
     */
    public void stop()
    {
        if( state == State.RECORDING )
        {
            try {
                // If capture fails to stop, the error is printed and the file is still flushed and
                // closed.
                audioRecord.stop();
            } catch( Exception e ){
                e.printStackTrace();
            }

            try {
                if( encoder != null ){
                    try {
                        int outputBytes = encoder.flush(mp3Buffer);
                        if ( outputBytes > 0 ){
                            outputStream.write(mp3Buffer, 0, outputBytes);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        state = State.ERROR;
                    }
                }
                outputStream.close();
            }
            catch(Exception e){
                e.printStackTrace();
                state = State.ERROR;
            }

            state = State.STOPPED;
        }
        else 
        {
            Log.e(Mp3AudioRecorder.class.getName(), "stop() called on illegal state");
            state = State.ERROR;
        }
        // The encoder is closed even when stop was called in the wrong state.
        if( encoder != null ){
            encoder.close();
        }
    }
}
