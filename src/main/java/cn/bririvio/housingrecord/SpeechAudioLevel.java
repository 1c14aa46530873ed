/*
 * Turns a captured PCM frame into a 0 to 1 loudness value for the speech level meter, which
 * RealtimePhotoSpeech computes once per frame it reads.
 */
package cn.bririvio.housingrecord;

final class SpeechAudioLevel {

    private static final int SOUND_PRESSURE_OFFSET_DB = 42;
    private static final int SOUND_PRESSURE_RANGE_DB = 27;
    private static final int MAX_INSPECTED_SAMPLES = 4096;

    /**
     * 将刚读取的 16-bit PCM 转换为 0~1 的分贝反馈值；过短或为空的帧返回 NaN。
     * 分别按大端和小端解读样本，取波动较小的一种，以免字节序不符时误判为高电平。
     */
    static float fromPcm16(byte[] pcm) {
        // Fewer than 4 bytes gives NaN; an odd trailing byte is dropped by the integer division
        // below.
        if (pcm == null || pcm.length < Short.BYTES * 2) return Float.NaN;
        int samples = pcm.length / Short.BYTES;
        // Caps the work at about 4096 samples; for example 1600 samples give step 1, while 10000
        // samples give (10000 + 4095) / 4096 = 3 and inspect 3334 samples.
        int step = Math.max(1, (samples + MAX_INSPECTED_SAMPLES - 1) / MAX_INSPECTED_SAMPLES);
        double bigSum = 0;
        double bigSquares = 0;
        double littleSum = 0;
        double littleSquares = 0;
        int inspected = 0;
        for (int i = 0; i < samples; i += step) {
            int offset = i * Short.BYTES;
            byte first = pcm[offset];
            byte second = pcm[offset + 1];
            double big = (short) ((second & 0xff) | ((first & 0xff) << 8));
            bigSum += big;
            double little = (short) ((first & 0xff) | ((second & 0xff) << 8));
            littleSum += little;
            bigSquares += big * big;
            littleSquares += little * little;
            inspected++;
        }
        // Variance is the mean of squares minus the squared mean, which removes any DC offset; the
        // clamp keeps rounding from producing a negative value.
        double bigVariance = Math.max(0, bigSquares / inspected
                - Math.pow(bigSum / inspected, 2));
        double littleVariance = Math.max(0, littleSquares / inspected
                - Math.pow(littleSum / inspected, 2));
        // Dividing by 32768 scales the deviation to full-scale 16-bit audio.
        double rms = Math.sqrt(Math.min(bigVariance, littleVariance)) / 32768.0;
        if (rms <= 0) return 0f;
        // Example: rms 0.1 is -20 dB, giving (-20 + 42) / 27 ≈ 0.81; anything below -42 dB maps to
        // 0 and anything above -15 dB maps to 1.
        double decibels = 20 * Math.log10(rms);
        return (float) Math.max(0, Math.min(1,
                (decibels + SOUND_PRESSURE_OFFSET_DB) / SOUND_PRESSURE_RANGE_DB));
    }
}
