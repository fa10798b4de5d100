/*
 * Talks to a remote chat endpoint and a speech endpoint, turning their JSON replies into text or
 * played audio. chat assembles a messages array from configured prompts with language names
 * substituted, plus either glossary terms or a replayed history, posts it with the Grok key and
 * returns the first choice's content. The five-argument speak sends base64 WAV audio to that same
 * endpoint using the ChatGPT key and returns a transcript, storing any returned audio for
 * getAudioData. The three-argument speak downloads MP3 speech to a temp file, plays it and
 * remembers the file per text, voice and model. statusCode, set by both text-returning methods,
 * drives getError, while closeConnection and closeAudioConnection close streams held in fields.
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

class GrokAPI {

    /**
     * Target of chat and the five-argument speak; only the three-argument speak uses TTS_URL.
     */
    private String SERVICE_URL = "https://api.x.ai/v1/chat/completions"; // Grok AI URL
    private String TTS_URL = "https://api.openai.com/v1/audio/speech"; // OpenAI URL
    public static int tokens = 0;
    /**
     * Reader over the most recent chat response, not closed until closeConnection.
     */
    private BufferedReader input;
    /**
     * Streams from the latest speech download, left open by speak for closeAudioConnection.
     */
    private InputStream audioInput;
    private FileOutputStream audioOutput; 
    /**
     * Current or most recent clip; speak stops it first so a new clip never plays over it.
     */
    private AudioClip playSound;
    private File speechfile;
    /**
     * Taken from AppPreferences.projectDirectory on the first successful download and kept, so
     * later changes to that preference are ignored here.
     */
    private File tempSpeechDir;
    /**
     * Cache from text+voice+model keys to file URIs of downloaded speech, built lazily in
     * speakCache.
     */
    private Map audioPathsMap;
    private String APIKey;
    /**
     * Status of the last chat or audio speak request, -1 until a response arrives; read by
     * getError.
     */
    private int statusCode;
    /**
     * Base64 audio from the latest audio speak reply, null if it carried none.
     */
    private String audioData;

    /**
     * -1 makes getError return null until a request is made.
     */
    GrokAPI() {
        APIKey = "";
        statusCode = -1;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getAudioData() {
        return audioData;
    }

    // same as ChatGPT, use OpenAI APIkey
    public String speak(String base64, String prompt, int mode, LinkedHashMap<String, String> contexts, boolean audioOutput) throws Exception {

        // Reset so an exception before the response leaves -1 and getError reports nothing stale.
        statusCode = -1;

        // uses the OpenAI API key
        APIKey = AppPreferences.chatGPTAPIKey;
        if (APIKey == null || APIKey.length() == 0) {
            throw new RuntimeException("Please set ChatGPT API key");
        }

        // Cleared per call so a text-only reply cannot expose audio from an earlier reply.
        audioData = null;
        // quote wraps and escapes the value so it can be spliced into the JSON as a full string
        // literal.
        base64 = JSONObject.quote(base64);

        // A prompt becomes a text part with a trailing comma so it can precede the audio part in
        // the content array; no prompt leaves it empty.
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
            // Literal replacement: with French and Spanish, "{source} to {target}" becomes "French
            // to Spanish".
            String s = AppPreferences.chatGPTPromptSystem.replace("{source}", LanguageCodes.sourceLanguage);
            systemContext = s.replace("{target}", LanguageCodes.targetLanguage);
            context.append(systemContext);
            systemContext = JSONObject.quote(systemContext);
        }

        String assistantContext = "";
        // The merged context is sent only in mode 0, so other modes drop both this prompt and the
        // system prompt above.
        if (AppPreferences.chatGPTPromptAssistant.length() > 0 && mode == 0) {
            String s = AppPreferences.chatGPTPromptAssistant.replace("{source}", LanguageCodes.sourceLanguage);
            assistantContext = s.replace("{target}", LanguageCodes.targetLanguage);
            if (context.length() > 0) {
                context.append("\n");
            }
            context.append(assistantContext);
            assistantContext = JSONObject.quote(assistantContext);
        }

        // Fragments begin with a comma because they follow the user message in the messages array.
        StringBuilder roles = new StringBuilder();
        if (mode == 3 && contexts != null) {
            for (Map.Entry<String, String> entry : contexts.entrySet()) {
                String u = entry.getKey();
                // Only "#"-prefixed keys are used; their values are sent, in insertion order, as
                // assistant messages and the keys are omitted.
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
        // Audio output asks for the shimmer voice in WAV; in text-only mode no audio comes back
        // and getAudioData stays null.
        if (audioOutput) {
            modality = "\"modalities\": [\"text\", \"audio\"],\"audio\": { \"voice\": \"shimmer\", \"format\": \"wav\" },";
        } else {
            modality = "\"modalities\": [\"text\"],";
        }

        // The user message leads the array, followed by role fragments; mode 0 with prompts set
        // yields [user, assistant].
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
        // For error statuses getInputStream throws IOException, by which point statusCode already
        // holds the code for getError.
        InputStream is = con.getInputStream();
        String output;
        // Lines are concatenated without separators. An empty body makes get() throw
        // NoSuchElementException. The reader closes, and the response stream with it, either way.
        try (BufferedReader input = new BufferedReader(new InputStreamReader(is, enc))) {
            // JSON permits line breaks only between tokens, so joining lines leaves the parsed
            // result unchanged.
            output = input.lines().reduce((a, b) -> a + b).get();
        }

        JSONObject response = new JSONObject(output);
        // Just the first choice is used; missing choices or message keys throw JSONException.
        JSONArray choices = response.getJSONArray("choices");
        JSONObject choiceObject = choices.getJSONObject(0);

        JSONObject messageObject = choiceObject.getJSONObject("message");

        String transcript;

        // response with audio
        if (messageObject.has("audio")) {

            // When audio is present the transcript, not the message content, is returned.
            JSONObject audioObject = messageObject.getJSONObject("audio");

            // has is checked because getString throws on a missing key; transcript is read without
            // such a check.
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
     * Sends text as the final user message and returns the reply content. In chatMode every
     * contexts entry is replayed as a user message (key) then an assistant message (value);
     * outside it the system prompt, assistant prompt and glossary terms are joined into one
     * assistant message ahead of the text.
     */
    public String chat(String text, String terms, boolean chatMode, LinkedHashMap<String, String> contexts) throws Exception {

        statusCode = -1;

        // Escaped and quoted at the start so it drops into the JSON as a string literal.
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
        // Terms depend on this block: with an empty assistant prompt or chatMode on, they are not
        // sent.
        if (AppPreferences.chatGPTPromptAssistant.length() > 0 && !chatMode) {
            String s = AppPreferences.chatGPTPromptAssistant.replace("{source}", LanguageCodes.sourceLanguage);
            assistantContext = s.replace("{target}", LanguageCodes.targetLanguage);
            if (context.length() > 0) {
                context.append("\n");
            }
            context.append(assistantContext);

            // append glossary instructions to system instructions
            if (terms != null && terms.length() > 0) {
                // Terms "dog=Hund" add the line "- Use the following phrases: dog=Hund".
                context.append("\n- Use the following phrases: " + terms);
            }
        }

        // Validated only after the prompt text is assembled, yet before any connection opens.
        APIKey = AppPreferences.grokGPTAPIKey;

        String model;

        // An empty model preference falls back to grok-4-fast-reasoning.
        if (AppPreferences.grokGPTModel.length() > 0) {
            model = AppPreferences.grokGPTModel;
        } else {
            model = "grok-4-fast-reasoning";
        }

        if (APIKey == null || APIKey.length() == 0) {
            throw new RuntimeException("Please set Grok API key");
        }

        // Every message appended before the last ends with a comma, letting the current user
        // message close the array.
        StringBuilder sb = new StringBuilder("{\"model\": \"" + model + "\", \"messages\": [\n");

        // send chat history only if in chat mode
        if (contexts != null && chatMode) {
            // Entries follow insertion order; a map holding "Thanks" to "Danke" sends user
            // "Thanks" then assistant "Danke".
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
            // In chatMode this branch never runs, so a null contexts leaves only the current
            // message.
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
        // Stored in the field rather than closed here, keeping the stream open until
        // closeConnection.
        input = new BufferedReader(new InputStreamReader(is, enc));
        // An empty body leaves reduce with no result, so get() throws before JSON parsing.
        String outputString = input.lines().reduce((a, b) -> a + b).get();

        JSONObject response = new JSONObject(outputString);
        JSONArray choices = response.getJSONArray("choices");

        JSONObject choiceObject = choices.getJSONObject(0);

        JSONObject messageObject = choiceObject.getJSONObject("message");

        // Returns text only; audio in the message, if any, is not read.
        return messageObject.getString("content");
    }

    /**
     * Replays the stored file for key s and returns true, or returns false so speak downloads
     * speech. The map is created here on first use, and speak calls this before its put.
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

        // Simple concatenation: "Ok", "nova", "tts-1" make "Oknovatts-1".
        String key = text + voice + model;
        if (speakCache(key)) {
            return;
        }

        // key already holds the unquoted text, so quoting now leaves cache lookups unaffected.
        text = JSONObject.quote(text);

        String s = "{\"model\": \"" + model + "\", \"input\": " + text + ", \"voice\": \"" + voice + "\"}";

        URL url = new URL(TTS_URL);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        // The ChatGPT key is used as is, and statusCode is not touched by this method.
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
            // Every download gets its own file name; deleteOnExit removes it on normal JVM exit.
            speechfile = File.createTempFile("speech", ".mp3", tempSpeechDir);
            speechfile.deleteOnExit();

            audioOutput = new FileOutputStream(speechfile);
            // Copies 8 KB at a time until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = audioInput.read(buffer)) != -1) {
                audioOutput.write(buffer, 0, bytesRead);
            }
            String uri = speechfile.toURI().toURL().toString();
            playSound = new AudioClip(uri);
            playSound.play();
            // Recorded only after a successful download, so a failed request is retried on the
            // next call.
            audioPathsMap.put(key, uri);
        } else {
            // 429 has its own message; 500, for example, throws "Connection error 500".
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
     * Closes only the reader kept by chat. speak closes its own local reader.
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
     * Closes the speech download stream and the temp-file writer held by speak; exceptions are
     * printed, not rethrown.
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
     * Returns null when the status is 200 or -1, because no branch matches -1. Listed codes
     * produce the prefix plus a description, e.g. 429 gives "ChatGPT API message: a rate limit has
     * been hit."; unlisted ones replace the prefix, e.g. 503 gives "Grok API error 503".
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
            e += "an unexpected error has occurred internal to Grok AI systems.";
        } else if (statusCode == 529) {
            e += "Grok API is temporarily overloaded.";
        } else if (statusCode != -1) {
            e = "Grok API error " + Integer.toString(statusCode);
        }

        return e;
    }

}
