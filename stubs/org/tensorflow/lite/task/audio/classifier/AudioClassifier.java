// Stand-in for TensorFlow Lite Task Audio's AudioClassifier (not served here, and its native code can't run):
// it runs no model and reads no model file. Each window of samples that the real TensorAudio holds is scored
// "Snoring" (index 38) by its peak amplitude (0..1) and "Silence" (index 494) by one minus it.
package org.tensorflow.lite.task.audio.classifier;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.tensorflow.lite.support.audio.TensorAudio;
import org.tensorflow.lite.support.label.Category;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioClassifier {
    /**
     * Fixed here; the library reads the rate and sample count from the model's input.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int SAMPLE_COUNT = 15600;

    /**
     * A missing or bad model file never throws here, where the library's loader throws
     * IOException.
     */
    public static AudioClassifier createFromFile(Context context, String modelPath) throws IOException {
        return new AudioClassifier();
    }

    public TensorAudio createInputTensorAudio() {
        return TensorAudio.create(TensorAudio.TensorAudioFormat.builder()
                .setChannels(1).setSampleRate(SAMPLE_RATE).build(), SAMPLE_COUNT);
    }

    public AudioRecord createAudioRecord() {
        return new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT, SAMPLE_COUNT * Float.BYTES);
    }

    public List<Classifications> classify(TensorAudio tensorAudio) {
        float peak = 0;
        for (float sample : tensorAudio.getTensorBuffer().getFloatArray()) {
            peak = Math.max(peak, Math.min(Math.abs(sample), 1f));
        }
        List<Category> categories = new ArrayList<>();
        categories.add(Category.create("Snoring", "", peak, 38));
        categories.add(Category.create("Silence", "", 1 - peak, 494));
        return Collections.singletonList(new Classifications(categories, 0));
    }
}
