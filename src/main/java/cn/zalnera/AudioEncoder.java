/*
 * Declares two native PCM-to-MP3 calls, backed by the lamemp3 library, each returning a boolean.
 */
package cn.zalnera;

public class AudioEncoder {
    static {
        // Runs once when the class initializes; if the library can't be loaded, an
        // UnsatisfiedLinkError is thrown here.
        System.loadLibrary("lamemp3");
    }
    public static native boolean convertPCMtoMP3(String pcm, String mp3);
    public static native boolean convertPCMtoMP3V2(String pcm, String mp3);
}
