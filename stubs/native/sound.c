/*
 * Stand-in for the native "sound" library of com.zensalin.sound.SoundMp3, which the tree lacks:
 * its JNI methods hand on to LAME (Debian's libmp3lame). One encoder per process, as the Java
 * side's static natives imply.
 */
#include <jni.h>
#include <lame/lame.h>
#include <stdlib.h>

static lame_global_flags *lame = NULL;

static void set_tag(JNIEnv *env, jstring value, void (*setter)(lame_global_flags *, const char *)) {
    if (value != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        setter(lame, text);
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
}

JNIEXPORT void JNICALL Java_com_zensalin_sound_SoundMp3_initialize(JNIEnv *env, jclass cls,
        jint bitrate, jint inSampleRate, jint channels, jint outSampleRate, jfloat quality, jint mode,
        jint vbr, jint vbrQuality, jint avgBitrate, jint lowpassFreq, jint highpassFreq, jint freeFormat,
        jstring albumArt, jstring title, jstring artist, jstring album, jstring comment) {
    if (lame != NULL) {
        lame_close(lame);
    }
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, channels);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, bitrate);
    lame_set_quality(lame, (int) quality);
    lame_set_mode(lame, (MPEG_mode) mode);
    lame_set_VBR(lame, (vbr_mode) vbr);
    lame_set_VBR_q(lame, vbrQuality);
    lame_set_VBR_mean_bitrate_kbps(lame, avgBitrate);
    lame_set_lowpassfreq(lame, lowpassFreq);
    lame_set_highpassfreq(lame, highpassFreq);
    lame_set_free_format(lame, freeFormat);
    id3tag_init(lame);
    set_tag(env, title, id3tag_set_title);
    set_tag(env, artist, id3tag_set_artist);
    set_tag(env, album, id3tag_set_album);
    set_tag(env, comment, id3tag_set_comment);
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_com_zensalin_sound_SoundMp3_mp3Encode(JNIEnv *env, jclass cls,
        jshortArray left, jshortArray right, jint samples, jbyteArray output) {
    if (lame == NULL) {
        return -1;
    }
    jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    int size = (*env)->GetArrayLength(env, output);
    int written = lame_encode_buffer(lame, l, lame_get_num_channels(lame) == 1 ? l : r, samples,
            (unsigned char *) out, size);
    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_com_zensalin_sound_SoundMp3_mp3Flush(JNIEnv *env, jclass cls, jbyteArray output) {
    if (lame == NULL) {
        return -1;
    }
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    int size = (*env)->GetArrayLength(env, output);
    int written = lame_encode_flush(lame, (unsigned char *) out, size);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return written;
}

JNIEXPORT void JNICALL Java_com_zensalin_sound_SoundMp3_mp3Close(JNIEnv *env, jclass cls) {
    if (lame != NULL) {
        lame_close(lame);
        lame = NULL;
    }
}
