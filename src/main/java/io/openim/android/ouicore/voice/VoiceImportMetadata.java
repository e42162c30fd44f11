package io.openim.android.ouicore.voice;

/**
 * What an imported audio file is, decided from its leading bytes, and the figures a voice message
 * is sent with. The checks throw IllegalArgumentException whose message is shown to the user as
 * it is.
 */
public final class VoiceImportMetadata {
    /** Same limits as the transfer and the decoder: 50 MiB and 24 hours. */
    public static final long MAX_SIZE = 50L * 1024 * 1024;
    public static final long MAX_DURATION_MS = 24L * 60 * 60 * 1000;

    public final String mimeType;
    public final String extension;
    /** Whole seconds, rounded up, at least 1. */
    public final long seconds;
    public final long durationMs;
    /** Bytes. */
    public final long size;

    private VoiceImportMetadata(String mimeType, String extension, long durationMs, long size) {
        this.mimeType = mimeType;
        this.extension = extension;
        this.durationMs = durationMs;
        this.seconds = Math.max(1L, (durationMs + 999L) / 1000L);
        this.size = size;
    }

    /**
     * {mime type, file extension} of the audio container the bytes start with: AAC in MP4 (m4a),
     * AMR, MP3, Ogg, WAV, FLAC or raw AAC (ADTS).
     */
    public static String[] format(byte[] magic) {
        if (magic == null || magic.length < 4) {
            throw new IllegalArgumentException("无法识别的音频文件");
        }
        if (magic.length >= 12 && ascii(magic, 4, "ftyp")) {
            // A video brand (for example "mp42" with a picture track) is caught by the track check.
            return new String[]{"audio/mp4", "m4a"};
        }
        if (ascii(magic, 0, "#!AMR-WB")) return new String[]{"audio/amr-wb", "awb"};
        if (ascii(magic, 0, "#!AMR")) return new String[]{"audio/amr", "amr"};
        if (ascii(magic, 0, "ID3")) return new String[]{"audio/mpeg", "mp3"};
        if (ascii(magic, 0, "OggS")) return new String[]{"audio/ogg", "ogg"};
        if (ascii(magic, 0, "fLaC")) return new String[]{"audio/flac", "flac"};
        if (magic.length >= 12 && ascii(magic, 0, "RIFF") && ascii(magic, 8, "WAVE")) {
            return new String[]{"audio/wav", "wav"};
        }
        int first = magic[0] & 0xFF;
        int second = magic[1] & 0xFF;
        if (first == 0xFF && (second & 0xF6) == 0xF0) return new String[]{"audio/aac", "aac"};
        if (first == 0xFF && (second & 0xE0) == 0xE0) return new String[]{"audio/mpeg", "mp3"};
        throw new IllegalArgumentException("不支持该音频格式");
    }

    /** Checks the file's format, size and decoded duration (milliseconds). */
    public static VoiceImportMetadata validate(byte[] magic, long size, long durationMs) {
        String[] format = format(magic);
        if (size <= 0) throw new IllegalArgumentException("音频文件为空");
        if (size > MAX_SIZE) throw new IllegalArgumentException("音频超过50 MiB");
        if (durationMs <= 0) throw new IllegalArgumentException("音频没有可播放的内容");
        if (durationMs > MAX_DURATION_MS) throw new IllegalArgumentException("音频超过24小时");
        return new VoiceImportMetadata(format[0], format[1], durationMs, size);
    }

    private static boolean ascii(byte[] bytes, int offset, String text) {
        if (bytes.length < offset + text.length()) return false;
        for (int i = 0; i < text.length(); i++) {
            if (bytes[offset + i] != (byte) text.charAt(i)) return false;
        }
        return true;
    }
}
