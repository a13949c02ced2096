/*
 * Placeholder for the vendor's native offline engine (libspeech-eval-sdk.so), which is not
 * available. It exports nothing: it only lets SpeechEval's System.loadLibrary succeed. The Java
 * stand-in stubs/java/com/selrarel/speech_eval_sdk/JNIImpl.java plays the engine's part.
 */
int speech_eval_sdk_placeholder(void) { return 0; }
