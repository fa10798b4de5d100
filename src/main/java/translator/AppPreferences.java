/*
 * Keeps the program's settings in public static fields that the other classes read and write
 * directly, and moves them to and from a properties file by reflection. setPaths must run first,
 * because the file's location comes from packagePath. setAppPreferences then finds the operating
 * system and a per-machine ID, and overwrites the defaults with the stored values. savePreferences
 * writes the current values back. isStored alone decides which fields take part in both, so a new
 * public static field is persisted without further code unless it is marked transient or final.
 */
package translator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/*
 * Program preferences, kept in static fields. Every public static field that is not transient is
 * stored in the properties file beside the resources and loaded back at start.
 */
public class AppPreferences {

    /*
     * not stored: found again at every start
     */
    public static transient String packagePath = "";
    /**
     * Overwritten by setAppPreferences from the os.name property, so this default only holds until
     * that call.
     */
    public static transient int operatingSystem = 2; // 0 Windows, 1 Mac OS, 2 Linux and others
    /**
     * Derived again at every start from host name, user name and OS name, so it stays the same on
     * one machine and account but differs on another; it is never read from the file.
     */
    public static transient String systemID = "";
    public static transient boolean isTrialVersion = true;
    public static transient boolean linuxGTK = false;

    /*
     * licence and first start
     */
    public static String license = "";
    public static String mySystemID = "";
    public static boolean EULAShow = true;

    /*
     * look and feel, layout and colours (ARGB)
     */
    public static String laf = "System";
    public static String theme = "Light";
    public static int UIFontSize = 0;
    public static int UIFontSizeHTML = 14;
    public static int toolBarButtonsFontSize = 14;
    public static int dividerSize = 6;
    public static int borderSize = 2;
    public static int windowsLayout = 0;
    public static String dockedTabsNames = "";
    public static String autodockName3 = "";
    public static int alpha = 0;
    public static boolean backGrid = false;
    public static String pBackgroundIm = "";
    public static String tBackgroundIm = "";
    public static int background = 0;
    public static int foreground = 0xff000000;
    public static int tforeground2 = 0xff000000;
    public static int selection = 0xffb4d5fe;
    public static int iconsColor = 0xff2f6f9f;
    public static int toolBarsBackground = 0xffe6e6e6;
    public static int toolBarsForeground = 0xff000000;
    public static String fontname = "SansSerif";
    public static int fontstyle = 0;
    public static int fontsize = 14;
    public static String pfontname = "SansSerif";
    public static int pfontstyle = 0;
    public static int pfontsize = 14;
    public static boolean RTLSource = false;
    public static boolean smartSelection = true;
    public static boolean noWordSeparatorTargetLanguage = false;
    public static boolean matchBoardShortMatchInfo = false;
    public static boolean autotags = true;

    /*
     * server
     */
    public static boolean server = false;
    /**
     * Options limits this to 1..65535 and stops and starts the server when it changes while the
     * server is on.
     */
    public static int port = 48620;

    /*
     * projects
     */
    public static String projectDirectory = System.getProperty("user.home");

    /*
     * machine translation: slot 6 holds the DeepL resource
     */
    public static String mt6 = "";
    public static String mtSource6 = "English";
    public static String mtTarget6 = "German";
    public static String deeplAPIKey = "";
    public static String deeplAPIDomain = "api.deepl.com";
    public static int deeplAPIFormality = 0;
    public static String deeplAPIInstructions = "";
    public static String deeplAPIGlossary = "";
    public static boolean deeplBlockNewEntries = false;
    public static boolean stopMT = false;
    public static boolean correctAA = false;
    public static boolean fragmentAdjustmentMT = true;
    public static String autoTransferMT = "";

    /*
     * AI services (CT Linguist)
     */
    public static String chatGPTAPIKey = "";
    public static String chatGPTModel = "";
    public static String claudeGPTAPIKey = "";
    public static String claudeGPTModel = "";
    public static String geminiGPTAPIKey = "";
    public static String geminiGPTModel = "";
    public static String mistralGPTAPIKey = "";
    public static String mistralGPTModel = "";
    public static String deepSeekGPTAPIKey = "";
    public static String deepSeekGPTModel = "deepseek-chat";
    public static String grokGPTAPIKey = "";
    public static String grokGPTModel = "grok-4-fast-reasoning";
    public static int chatGPTModelTTS = 0;
    public static int chatGPTVoiceTTS = 0;
    public static int chatGPTSpeak = -1;
    public static int ttsSpeak = 0;
    public static int chatGPTAction = 0;
    public static int aiServiceActivation = 0;
    public static int chatGPTDefaultPrompt = 0;
    public static int chatGPTDefaultContext = 0;
    public static String chatGPTGlossary = "None";
    public static boolean integrateALLAIs = false;
    public static String chatGPTPromptSystem = "You are a professional translator from {source} into {target}.";
    public static String chatGPTPromptAssistant = "Answer with the {target} text only and keep any inline tags.";
    public static String chatGPTPromptTranslate = "Translate this {source} text into {target}:";
    public static String chatGPTPromptCheck = "Check this {source} text for errors:";
    public static String chatGPTPromptM1 = "Improve the style of this {source} text:";
    public static String chatGPTPromptM2 = "Shorten this text:";
    public static String chatGPTPromptM3 = "Explain this {source} text:";
    public static String chatGPTPromptM4 = "Suggest {target} synonyms for:";
    public static String chatGPTPromptM5 = "Make this text more formal:";
    public static String chatGPTPromptM6 = "Make this text less formal:";
    public static String chatGPTPromptM7 = "Correct the grammar of this text:";
    public static String chatGPTPromptM8 = "Summarize this text:";
    public static String chatGPTPromptM9 = "Give three alternative {target} translations of:";
    public static String chatGPTPromptM10 = "Define the terms in this text:";

    /*
     * Sets the program folder; it ends in '/'.
     */
    public static void setPaths(String path) {
        // Both "/opt/app" and "/opt/app/" give "/opt/app/", so getPrefsFile can append a file name
        // directly.
        packagePath = path.endsWith("/") ? path : path + "/";
    }

    /**
     * With packagePath still empty this is a relative path, resolved against the working
     * directory, so setPaths must be called first.
     */
    private static File getPrefsFile() {
        return new File(packagePath + "preferences.properties");
    }

    /**
     * getFields returns only public fields; the extra checks drop instance, final and transient
     * ones, so packagePath or systemID, for example, never reach the file.
     */
    private static boolean isStored(Field f) {
        int m = f.getModifiers();
        return Modifier.isPublic(m) && Modifier.isStatic(m) && !Modifier.isFinal(m) && !Modifier.isTransient(m);
    }

    /*
     * Loads the stored preferences and finds the operating system and this machine's ID.
     */
    public static void setAppPreferences() {
        // Only the prefixes are checked: "Windows 11" gives 0, "Mac OS X" gives 1, and Linux, BSD
        // or anything else falls through to 2.
        String os = System.getProperty("os.name");
        if (os.startsWith("Windows")) {
            operatingSystem = 0;
        } else if (os.startsWith("Mac OS")) {
            operatingSystem = 1;
        } else {
            operatingSystem = 2;
        }
        String host;
        try {
            // If the host name cannot be resolved, the fixed name "localhost" keeps the ID stable
            // instead of aborting start-up.
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            host = "localhost";
        }
        // nameUUIDFromBytes yields a name-based UUID, so the same host, user and OS text always
        // gives the same ID; getBytes uses the platform's default charset.
        systemID = UUID.nameUUIDFromBytes((host + System.getProperty("user.name") + os).getBytes()).toString();
        File file = getPrefsFile();
        // The ID above is set even without a file, so a first start still has a systemID while all
        // other fields keep their coded defaults.
        if (!file.exists()) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
            // Fields absent from the file keep their defaults, and keys with no matching stored
            // field are ignored.
            for (Field f : AppPreferences.class.getFields()) {
                String value = props.getProperty(f.getName());
                if (value == null || !isStored(f)) {
                    continue;
                }
                // Only int and boolean are converted; any other field type is set from the raw
                // string. parseBoolean turns any text other than "true", in any case, into false.
                if (f.getType() == int.class) {
                    f.setInt(null, Integer.parseInt(value));
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(null, Boolean.parseBoolean(value));
                } else {
                    f.set(null, value);
                }
            }
        } catch (Exception ex) {
            // An exception, for example a malformed number, ends the loop, so the fields not yet
            // reached keep their current values.
            ex.printStackTrace();
        }
    }

    /*
     * Writes every stored field to the preferences file.
     */
    public static void savePreferences() {
        Properties props = new Properties();
        try {
            // Null values are skipped and so stay absent from the file; String.valueOf writes ints
            // and booleans in the form that parseInt and parseBoolean read back.
            for (Field f : AppPreferences.class.getFields()) {
                if (isStored(f) && f.get(null) != null) {
                    props.setProperty(f.getName(), String.valueOf(f.get(null)));
                }
            }
            // Creates the program folder if needed, so the first save does not fail on a missing
            // directory.
            getPrefsFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(getPrefsFile())) {
                props.store(out, "preferences");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Deletes the stored preferences; the defaults apply at the next start.
     */
    public static void clearPrefs() {
        // Only the file goes; the fields keep their current values, and MainView.exit calls
        // savePreferences, which would write them again.
        getPrefsFile().delete();
    }

    /**
     * Always English whatever the system locale, so every resource bundle lookup made with it
     * selects English texts.
     */
    public static Locale getUserLocale() {
        return Locale.ENGLISH;
    }
}
