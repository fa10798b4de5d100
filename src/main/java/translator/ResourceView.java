package translator;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import translator.ai.CTLinguist;
import translator.mt.DeepL;
import translator.web.AmazonTTS;

/*
 * Creates the resources (DeepL in MT slot 6, CT Linguist, the glossaries) and tells them of the
 * open project and segment.
 */
public class ResourceView {

    /*
     * MT and AI requests of this run, and the trial's cap on them
     */
    public static int MTCount = 0;
    public static int AILimit = 50;
    public static final String DEEPL = "DeepL MT";

    private final MainView mv;
    private final List<GlossaryResource> glossaries = new ArrayList<>();
    private DeepL deepL;
    private CTLinguist ctLinguist;

    public ResourceView(MainView mv) {
        this.mv = mv;
        File[] files = getGlossaryFolder().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                try {
                    glossaries.add(new GlossaryResource(f));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private static File getGlossaryFolder() {
        return new File(AppPreferences.packagePath + "/resources/glossaries");
    }

    /*
     * Creates the resources that the preferences name.
     */
    void createResources() {
        setMT6(AppPreferences.mt6);
        ctLinguist = new CTLinguist();
        ctLinguist.setMainView(mv);
    }

    /*
     * Loads the resource of MT slot 6 by its name; "" unloads it.
     */
    public void setMT6(String name) {
        AppPreferences.mt6 = name;
        if (name.isEmpty()) {
            deepL = null;
        } else if (deepL == null) {
            final DeepL dl = new DeepL();
            deepL = dl;
            dl.setMainView(mv);
            dl.setAPIDomain(AppPreferences.deeplAPIDomain);
            dl.blockNewEntries(AppPreferences.deeplBlockNewEntries);
            Project project = mv.getProjectView().getProject();
            if (project != null) {
                dl.setLanguageCodesPair(project.getXLIFF().getSourceLanguage(), project.getXLIFF().getTargetLanguage());
            }
            if (!AppPreferences.deeplAPIKey.isEmpty()) {
                dl.setAPIKey(AppPreferences.deeplAPIKey);
                new MySwingWorker() {
                    @Override
                    public Object construct() {
                        dl.setGlossaryLanguagePairs();
                        dl.setAPIGlossaries();
                        dl.setAPIGlossary();
                        return null;
                    }
                }.start();
            }
        }
    }

    public DeepL getDeepL() {
        return deepL;
    }

    public CTLinguist getCTLinguist() {
        return ctLinguist;
    }

    public List<GlossaryResource> getGlossaries() {
        return glossaries;
    }

    public GlossaryResource getGlossary(String name) {
        for (GlossaryResource g : glossaries) {
            if (g.getName().equals(name)) {
                return g;
            }
        }
        return null;
    }

    /*
     * No Amazon Polly service is configured in this program.
     */
    public AmazonTTS getAmazonTTSService() {
        return null;
    }

    void projectOpened(String sourceCode, String targetCode) {
        if (deepL != null) {
            deepL.setLanguageCodesPair(sourceCode, targetCode);
        }
    }

    void segmentOpened(String source) {
        if (deepL != null) {
            deepL.translate(XMLHelper.parseTags(source));
        }
        ctLinguist.segmentOpened(source);
    }

    void sourceSelected(String selection) {
        ctLinguist.sourceSelected(selection);
    }

    /*
     * Adds a term to the first glossary by name (a new one if there is none) and to the chosen DeepL
     * glossary unless new entries are blocked.
     */
    void addTerm(final String source, final String target) throws Exception {
        if (glossaries.isEmpty()) {
            glossaries.add(new GlossaryResource(new File(getGlossaryFolder(), "Glossary.txt")));
        }
        glossaries.get(0).addTerm(source, target);
        final DeepL dl = deepL;
        if (dl != null && !dl.newEntriesBlocked()) {
            new MySwingWorker() {
                @Override
                public Object construct() {
                    dl.updateGlossary(source, target);
                    return null;
                }
            }.start();
        }
    }

    /*
     * Opens the page in the desktop's browser.
     */
    public static void browse(URI uri) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
            } else {
                new ProcessBuilder("xdg-open", uri.toString()).start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
