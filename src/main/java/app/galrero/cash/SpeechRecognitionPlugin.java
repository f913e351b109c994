/*
 * Exposes start and stop calls that run Android's SpeechRecognizer for the web layer. start checks
 * that a recognition service exists, then builds a recognizer on the main thread and keeps the
 * pending call inside its listener. The listener resolves that call once with the match list, or
 * rejects it with the error code. stop tears down whichever recognizer start left in the shared
 * field.
 */
package app.galrero.cash;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(
    name = "SpeechRecognition",
    permissions = { @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }) }
)
public class SpeechRecognitionPlugin extends Plugin {
    // Written and cleared only inside main-thread runnables, so start and stop never touch it from
    // two threads at once.
    private SpeechRecognizer speechRecognizer;

    @PluginMethod
    public void start(PluginCall call) {
        // Checked before the thread hop, so a device with no recognition service rejects at once
        // and no recognizer is created.
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("Speech recognition not available");
            return;
        }

        // A SpeechRecognizer must be created and used on the main thread.
        getActivity().runOnUiThread(() -> {
            // Each start builds a fresh recognizer and stores it here, so that stop can find it.
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onResults(Bundle results) {
                    JSObject result = new JSObject();
                    // Candidates keep the recognizer's order, for example a bundle holding "pay
                    // ten" and "pay then" resolves as matches ["pay ten","pay then"].
                    result.put("matches", new JSArray(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)));
                    call.resolve(result);
                }

                @Override
                public void onError(int error) {
                    // The numeric SpeechRecognizer error goes both into the message text and, as a
                    // string, into the error code.
                    call.reject("Speech recognition error: " + error, String.valueOf(error));
                }

                // The remaining callbacks are empty, so no partial results, sound levels or
                // speech-start events ever reach the web layer.
                @Override
                public void onReadyForSpeech(Bundle params) {
                }

                @Override
                public void onBeginningOfSpeech() {
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }
            });

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speechRecognizer.startListening(intent);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The null check lets stop resolve even when start never ran or stop is called twice.
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
                speechRecognizer.destroy();
                speechRecognizer = null;
            }
            call.resolve();
        });
    }
}
