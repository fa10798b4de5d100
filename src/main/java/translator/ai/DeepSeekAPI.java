/*
 * Sends requests to remote chat and speech services and turns their JSON replies into text or
 * played audio. chat builds a messages array from the configured system and assistant prompts,
 * with source and target language names filled in, plus optional glossary terms or earlier
 * exchanges, posts it with the DeepSeek key and returns the first choice's content. The
 * five-argument speak posts base64 WAV input to the same chat endpoint with the ChatGPT key and
 * returns a transcript, keeping any returned audio for getAudioData. The three-argument speak
 * fetches MP3 speech, saves it to a temp file and plays it, caching file URIs per request. Both
 * text-returning methods record the HTTP status so getError can describe the last failure, and
 * closeConnection and closeAudioConnection release streams kept in fields.
 */
package translator.ai;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.media.AudioClip;

import translator.AppPreferences;
import translator.LanguageCodes;
import org.json.JSONArray;
import org.json.JSONObject;

class DeepSeekAPI {

    /**
     * Both text-returning methods post here; only the three-argument speak uses TTS_URL.
     */
    private String SERVICE_URL = "https://api.deepseek.com/chat/completions"; // DeepSeek URL
    private String TTS_URL = "https://api.openai.com/v1/audio/speech"; // OpenAI URL
    public static int tokens = 0;
    /**
     * Reader over the latest chat response, left open until closeConnection.
     */
    private BufferedReader input;
    /**
     * Response stream and temp-file stream from the last successful speech download; speak leaves
     * them open and closeAudioConnection closes them.
     */
    private InputStream audioInput;
    private FileOutputStream audioOutput; 
    /**
     * Clip playing or last played; speak stops it before starting another so two clips do not
     * overlap.
     */
    private AudioClip playSound;
    private File speechfile;
    /**
     * Set from AppPreferences.projectDirectory on the first successful download and reused
     * afterwards, so later changes to that preference are not picked up.
     */
    private File tempSpeechDir;
    /**
     * Maps text+voice+model keys to file URIs of speech already downloaded; created lazily by
     * speakCache.
     */
    private Map audioPathsMap;
    private String APIKey;
    /**
     * HTTP status of the last chat or audio speak request, or -1 when the call has not reached a
     * response; getError reads it.
     */
    private int statusCode;
    /**
     * Base64 audio from the last audio speak reply, or null when that reply had none.
     */
    private String audioData;

    /**
     * Status starts at -1 so getError returns null before any request.
     */
    DeepSeekAPI() {
        APIKey = "";
        statusCode = -1;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getAudioData() {
        return audioData;
    }

    /**
     * Sends base64 WAV audio, optionally with a text prompt, as one user message and returns the
     * reply text. Mode 0 adds the merged system and assistant prompts as an assistant message when
     * either is set, mode 1 adds a fixed editing instruction, mode 3 adds values from contexts;
     * any other mode adds nothing. With audioOutput true the reply can also carry WAV audio, whose
     * base64 is then available from getAudioData.
     */
    public String speak(String base64, String prompt, int mode, LinkedHashMap<String, String> contexts, boolean audioOutput) throws Exception {

        // Reset first so a failure before the response leaves -1 and getError returns null rather
        // than a message about an earlier call.
        statusCode = -1;

        // Read from preferences on every call, so a key changed in settings applies to the next
        // request.
        APIKey = AppPreferences.chatGPTAPIKey;
        if (APIKey == null || APIKey.length() == 0) {
            throw new RuntimeException("Please set ChatGPT API key");
        }

        // Cleared so a text-only reply does not leave audio from an earlier call behind.
        audioData = null;
        // quote adds the surrounding quotes and escapes, so the value is spliced into the JSON
        // below as a complete string literal.
        base64 = JSONObject.quote(base64);

        // Empty when there is no prompt; otherwise a text part ending in a comma, so it sits
        // directly before the audio part in the content array.
        String p = "";
        if (prompt != null) {
            p = JSONObject.quote(prompt);
            p = "{ \"type\": \"text\", \"text\": " + p + " },";
        }

        // merge the general instructions with the one assigned to the translator
        // show target & source names
        StringBuilder context = new StringBuilder();
        String systemContext = "";
        if (AppPreferences.chatGPTPromptSystem.length() > 0) {
            // Placeholders are replaced literally: with English and German, "Translate {source}
            // into {target}" becomes "Translate English into German".
            String s = AppPreferences.chatGPTPromptSystem.replace("{source}", LanguageCodes.sourceLanguage);
            systemContext = s.replace("{target}", LanguageCodes.targetLanguage);
            context.append(systemContext);
            systemContext = JSONObject.quote(systemContext);
        }

        String assistantContext = "";
        // Only mode 0 sends the merged context, so in other modes neither this prompt nor the
        // system prompt gathered above reaches the request.
        if (AppPreferences.chatGPTPromptAssistant.length() > 0 && mode == 0) {
            String s = AppPreferences.chatGPTPromptAssistant.replace("{source}", LanguageCodes.sourceLanguage);
            assistantContext = s.replace("{target}", LanguageCodes.targetLanguage);
            if (context.length() > 0) {
                context.append("\n");
            }
            context.append(assistantContext);
            assistantContext = JSONObject.quote(assistantContext);
        }

        // Each fragment starts with a comma because it follows the user message object inside the
        // messages array.
        StringBuilder roles = new StringBuilder();
        if (mode == 3 && contexts != null) {
            for (Map.Entry<String, String> entry : contexts.entrySet()) {
                String u = entry.getKey();
                // Only keys starting with "#" count; their values become assistant messages in map
                // insertion order, and the keys themselves are not sent.
                if (u.startsWith("#")) {
                    String a = entry.getValue();
                    a = JSONObject.quote(a);
                    roles.append(", {\"role\": \"assistant\", \"content\": " + a + "}");
                }
            }
        } else if (mode == 0 && context.length() > 0) {
            // assistant context in audio mode
            String a = JSONObject.quote(context.toString());
            roles.append(", {\"role\": \"assistant\", \"content\": " + a + "}");
        } else if (mode == 1) {
            // add an assistant role asking to edited text
            String s = "Please change the user's text content as specified in the provided input audio. Respond with the changed text only. Don't say what you have done to the text.";
            String a = JSONObject.quote(s);
            roles.append(", {\"role\": \"assistant\", \"content\": " + a + "}");
        }

        String modality;
        // Audio output requests the shimmer voice in WAV; the text-only branch gets no audio, so
        // getAudioData stays null.
        if (audioOutput) {
            modality = "\"modalities\": [\"text\", \"audio\"],\"audio\": { \"voice\": \"shimmer\", \"format\": \"wav\" },";
        } else {
            modality = "\"modalities\": [\"text\"],";
        }

        // The user message always comes first, then any role fragments, so mode 1 yields the array
        // [user, assistant].
        String s = "{\"model\": \"gpt-4o-mini-audio-preview\","
                + modality
                + "\"messages\": [{\"role\": \"user\",\"content\": ["
                + p
                + "{ \"type\": \"input_audio\", \"input_audio\": { \"data\": " + base64 + ", \"format\": \"wav\" }}"
                + "]}" + roles.toString() + "]}";

        URL url = new URL(SERVICE_URL);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + APIKey);
        con.setDoOutput(true);

        // Write request
        con.getOutputStream().write(s.getBytes("UTF-8"));

        // Get response
        statusCode = con.getResponseCode();

        String enc = con.getContentEncoding();
        if (enc == null) {
            enc = "UTF-8";
        }
        // getInputStream throws IOException for error statuses, so statusCode is already recorded
        // for getError when that happens.
        InputStream is = con.getInputStream();
        String output;
        // Lines are joined without separators. An empty body makes get() throw
        // NoSuchElementException. The reader closes, and the response stream with it, either way.
        try (BufferedReader input = new BufferedReader(new InputStreamReader(is, enc))) {
            // JSON allows line breaks only between tokens, so dropping them does not change the
            // parsed value.
            output = input.lines().reduce((a, b) -> a + b).get();
        }

        JSONObject response = new JSONObject(output);
        // Only the first choice is read; a missing choices or message key makes the getter throw
        // JSONException.
        JSONArray choices = response.getJSONArray("choices");
        JSONObject choiceObject = choices.getJSONObject(0);

        JSONObject messageObject = choiceObject.getJSONObject("message");

        String transcript;

        // response with audio
        if (messageObject.has("audio")) {

            // With audio, the returned text is the audio transcript rather than the message
            // content.
            JSONObject audioObject = messageObject.getJSONObject("audio");

            // has guards the lookup because getString throws on a missing key; transcript below
            // has no such guard.
            if (audioObject.has("data")) {
                String data = audioObject.getString("data");
                if (data != null) {
                    audioData = data;
                }
            }

            transcript = audioObject.getString("transcript");

        } else {
            // only text response
            transcript = messageObject.getString("content");
        }

        return transcript;
    }

    /**
     * Sends text as the last user message and returns the reply content. In chatMode each contexts
     * entry is replayed as a user message (key) followed by an assistant message (value);
     * otherwise the system prompt, assistant prompt and glossary terms are merged into one
     * assistant message placed before the text.
     */
    public String chat(String text, String terms, boolean chatMode, LinkedHashMap<String, String> contexts) throws Exception {

        statusCode = -1;

        // Quoted up front so the text goes into the JSON as an escaped string literal.
        text = JSONObject.quote(text);

        // merge the general instructions with the one assigned to the translator
        // show target & source names
        StringBuilder context = new StringBuilder();
        String systemContext = "";
        if (AppPreferences.chatGPTPromptSystem.length() > 0) {
            String s = AppPreferences.chatGPTPromptSystem.replace("{source}", LanguageCodes.sourceLanguage);
            systemContext = s.replace("{target}", LanguageCodes.targetLanguage);
            context.append(systemContext);
        }

        // in general chat mode don't provide assitant context
        String assistantContext = "";
        // Glossary terms ride on the assistant prompt: when that prompt is empty or chatMode is
        // on, terms are not sent.
        if (AppPreferences.chatGPTPromptAssistant.length() > 0 && !chatMode) {
            String s = AppPreferences.chatGPTPromptAssistant.replace("{source}", LanguageCodes.sourceLanguage);
            assistantContext = s.replace("{target}", LanguageCodes.targetLanguage);
            if (context.length() > 0) {
                context.append("\n");
            }
            context.append(assistantContext);

            // append glossary instructions to system instructions
            if (terms != null && terms.length() > 0) {
                // For terms "cat=Katze" this adds the line "- Use the following phrases:
                // cat=Katze".
                context.append("\n- Use the following phrases: " + terms);
            }
        }

        // Checked after the prompt text is built but still before any connection is opened.
        APIKey = AppPreferences.deepSeekGPTAPIKey;

        String model;

        // An empty model preference falls back to deepseek-chat.
        if (AppPreferences.deepSeekGPTModel.length() > 0) {
            model = AppPreferences.deepSeekGPTModel;
        } else {
            model = "deepseek-chat";
        }

        if (APIKey == null || APIKey.length() == 0) {
            throw new RuntimeException("Please set DeepSeek API key");
        }

        // Each message appended before the final one ends with a comma, so the array closes
        // cleanly after the current user message.
        StringBuilder sb = new StringBuilder("{\"model\": \"" + model + "\", \"messages\": [\n");

        // send chat history only if in chat mode
        if (contexts != null && chatMode) {
            // A map holding "Hi" to "Hallo" yields a user "Hi" message followed by an assistant
            // "Hallo" message, in insertion order.
            for (Map.Entry<String, String> entry : contexts.entrySet()) {
                String u = entry.getKey();
                String a = entry.getValue();

                u = JSONObject.quote(u);
                a = JSONObject.quote(a);

                sb.append("{\"role\": \"user\", \"content\": " + u + "},\n");
                sb.append("{\"role\": \"assistant\", \"content\": " + a + "},\n");

            }
        } // outside chat mode send the instructions as assistant context
        else if (!chatMode && context.length() > 0) {
            // In chatMode this branch is skipped, so with null contexts only the current message
            // is sent.
            String a = JSONObject.quote(context.toString());
            sb.append("{\"role\": \"assistant\", \"content\": " + a + "},\n");
        }

        // append current message
        sb.append("{\"role\": \"user\", \"content\": " + text + "}]}");

        String s = sb.toString();

        URL url = new URL(SERVICE_URL);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Authorization", "Bearer " + APIKey);
        con.setDoOutput(true);

        // Write request
        con.getOutputStream().write(s.getBytes("UTF-8"));

        // Get response
        statusCode = con.getResponseCode();

        String enc = con.getContentEncoding();
        if (enc == null) {
            enc = "UTF-8";
        }
        InputStream is = con.getInputStream();
        // Kept in a field instead of a try-with-resources variable, so the stream stays open until
        // closeConnection.
        input = new BufferedReader(new InputStreamReader(is, enc));
        // A body with no lines gives reduce nothing to combine, so get() throws before any
        // parsing.
        String outputString = input.lines().reduce((a, b) -> a + b).get();

        JSONObject response = new JSONObject(outputString);
        JSONArray choices = response.getJSONArray("choices");

        JSONObject choiceObject = choices.getJSONObject(0);

        JSONObject messageObject = choiceObject.getJSONObject("message");

        // Text only: unlike speak, any audio in the message is ignored.
        return messageObject.getString("content");
    }

    /**
     * Plays the saved file for key s and returns true, or returns false so the caller downloads
     * speech. The map is created here, and speak calls this before its put, so the map exists by
     * then.
     */
    private boolean speakCache(String s) {
        if (audioPathsMap == null) {
            audioPathsMap = new HashMap<>();
        }
        String uri = (String) audioPathsMap.get(s);
        if (uri != null) {
            playSound = new AudioClip(uri);
            playSound.play();
            return true;
        }

        return false;
    }

    // need OpenAI APIkey
    public void speak(String text, String voice, String model) throws Exception {
        String m;

        if (playSound != null && playSound.isPlaying()) {
            playSound.stop();
        }

        // Plain concatenation: "Hi", "alloy", "tts-1" give the key "Hialloytts-1".
        String key = text + voice + model;
        if (speakCache(key)) {
            return;
        }

        // The key was built from the unquoted text, so quoting here does not affect cache lookups.
        text = JSONObject.quote(text);

        String s = "{\"model\": \"" + model + "\", \"input\": " + text + ", \"voice\": \"" + voice + "\"}";

        URL url = new URL(TTS_URL);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        // The ChatGPT key goes in unchecked, and this call never updates statusCode.
        con.setRequestProperty("Authorization", "Bearer " + AppPreferences.chatGPTAPIKey);
        con.setDoOutput(true);

        // Write request
        con.getOutputStream().write(s.getBytes("UTF-8"));

        // Get response
        int response = con.getResponseCode();

        if (response == 200) {
            audioInput = con.getInputStream();
            if (tempSpeechDir == null) {
                tempSpeechDir = new File(AppPreferences.projectDirectory);
            }
            // Each download gets a distinct file name; deleteOnExit removes the file when the JVM
            // exits normally.
            speechfile = File.createTempFile("speech", ".mp3", tempSpeechDir);
            speechfile.deleteOnExit();

            audioOutput = new FileOutputStream(speechfile);
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = audioInput.read(buffer)) != -1) {
                audioOutput.write(buffer, 0, bytesRead);
            }
            String uri = speechfile.toURI().toURL().toString();
            playSound = new AudioClip(uri);
            playSound.play();
            // Cached only after a successful download, so failed requests are tried again next
            // time.
            audioPathsMap.put(key, uri);
        } else {
            // 429 gets its own wording; 503, for example, throws "Connection error 503".
            if (response == 429) {
                m = "Connection error 429 - too many requests in a short period of time.";
            } else {
                m = "Connection error " + response;
            }

            System.out.println("Error: " + response);
            throw new Exception(m);
        }
    }

    /**
     * Closes only the reader stored by chat. speak closes its own local reader.
     */
    void closeConnection() {
        try {
            if (input != null) {
                input.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the download and temp-file streams kept by speak; exceptions are printed, not thrown.
     */
    void closeAudioConnection() {
        try {
            if (audioInput != null) {
                audioInput.close();
            }
            if (audioOutput != null) {
                audioOutput.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null for 200 and for -1, since no branch below matches -1. Listed codes get a prefix
     * plus a description, e.g. 401 gives "ChatGPT API message: there’s an issue with your API
     * key."; other codes replace the prefix, e.g. 502 gives "DeepSeek API error 502".
     */
    public String getError() {
        String e = null;

        if (statusCode == 200) {
            return e;
        }

        if (statusCode != -1) {
            e = "ChatGPT API message: ";
        }

        if (statusCode == 400) {
            e += "there was an issue with the format or content of your request.";
        } else if (statusCode == 401) {
            e += "there’s an issue with your API key.";
        } else if (statusCode == 403) {
            e += "your API key does not have permission to use the specified resource.";
        } else if (statusCode == 404) {
            e += "the requested resource was not found.";
        } else if (statusCode == 413) {
            e += "request exceeds the maximum allowed number of bytes";
        } else if (statusCode == 429) {
            e += "a rate limit has been hit.";
        } else if (statusCode == 500) {
            e += "an unexpected error has occurred internal to DeepSeek AI systems.";
        } else if (statusCode == 529) {
            e += "DeepSeek API is temporarily overloaded.";
        } else if (statusCode != -1) {
            e = "DeepSeek API error " + Integer.toString(statusCode);
        }

        return e;
    }
}
