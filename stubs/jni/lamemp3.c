/*
 * Stand-in for the app's native library "lamemp3" (cn.zalnera.AudioEncoder), which can't be had:
 * the same two JNI entry points, built at build time over Debian's libmp3lame. Each reads a raw
 * PCM file (16-bit little-endian, mono, 16 kHz, as the voice recorder writes it) and writes an
 * MP3: convertPCMtoMP3 at constant 64 kbit/s, convertPCMtoMP3V2 with variable bit rate.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define SAMPLES 8192

static jboolean encode(JNIEnv *env, jstring pcmPath, jstring mp3Path, int vbr) {
    const char *in_name = (*env)->GetStringUTFChars(env, pcmPath, NULL);
    const char *out_name = (*env)->GetStringUTFChars(env, mp3Path, NULL);
    FILE *in = fopen(in_name, "rb"), *out = in ? fopen(out_name, "wb") : NULL;
    jboolean ok = JNI_FALSE;
    lame_t lame = lame_init();
    if (in && out && lame) {
        lame_set_in_samplerate(lame, 16000);
        lame_set_num_channels(lame, 1);
        lame_set_mode(lame, MONO);
        if (vbr) lame_set_VBR(lame, vbr_default); else lame_set_brate(lame, 64);
        if (lame_init_params(lame) >= 0) {
            short pcm[SAMPLES];
            unsigned char mp3[SAMPLES + SAMPLES / 4 + 7200];
            size_t n;
            int bytes = 0;
            while ((n = fread(pcm, sizeof(short), SAMPLES, in)) > 0 && bytes >= 0) {
                bytes = lame_encode_buffer(lame, pcm, NULL, (int) n, mp3, sizeof(mp3));
                if (bytes > 0) fwrite(mp3, 1, bytes, out);
            }
            if (bytes >= 0) {
                bytes = lame_encode_flush(lame, mp3, sizeof(mp3));
                if (bytes > 0) fwrite(mp3, 1, bytes, out);
                ok = bytes >= 0;
            }
        }
    }
    if (lame) lame_close(lame);
    if (out) fclose(out);
    if (in) fclose(in);
    (*env)->ReleaseStringUTFChars(env, pcmPath, in_name);
    (*env)->ReleaseStringUTFChars(env, mp3Path, out_name);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_cn_zalnera_AudioEncoder_convertPCMtoMP3(JNIEnv *env, jclass c, jstring pcm, jstring mp3) {
    return encode(env, pcm, mp3, 0);
}

JNIEXPORT jboolean JNICALL Java_cn_zalnera_AudioEncoder_convertPCMtoMP3V2(JNIEnv *env, jclass c, jstring pcm, jstring mp3) {
    return encode(env, pcm, mp3, 1);
}
