package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

public class ProjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void openMoveEditAndSaveAProject() throws Exception {
        MainView mv = TestSupport.start();
        File file = TestSupport.xliff(tmp.getRoot(), "Fish &amp; chips", "", "Good <g id=\"1\">bye</g>", "Auf <g id=\"1\">Wiedersehen</g>");
        ProjectView pv = mv.getProjectView();
        TestSupport.onEDT(() -> {
            pv.openProject(file);
            return null;
        });
        // the panes show characters, inline tags as written
        assertEquals("Fish & chips", mv.getSourcePane().getText());
        assertEquals("English", LanguageCodes.sourceLanguage);
        assertEquals("German", LanguageCodes.targetLanguage);
        TestSupport.onEDT(() -> {
            mv.getTargetPane().setText("Fisch & Pommes");
            pv.nextSegment();
            return null;
        });
        assertEquals("Good <g id=\"1\">bye</g>", mv.getSourcePane().getText());
        assertEquals("Auf <g id=\"1\">Wiedersehen</g>", mv.getTargetPane().getText());
        TestSupport.onEDT(() -> {
            pv.nextSegment(); // past the last segment: stays
            pv.previousSegment();
            return null;
        });
        assertEquals("Fisch & Pommes", mv.getTargetPane().getText());
        pv.getCurrentUnit().setMatch(-1, 4, true);
        TestSupport.onEDT(() -> {
            mv.getTargetPane().setText("Fisch & <g id=\"1\"></g>Pommes <b><x id=\"2\"/>");
            pv.saveProject();
            return null;
        });

        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").contains(">Fisch &amp; <g id=\"1\"/>Pommes &lt;b&gt;<x id=\"2\"/></target>"));
        XLIFF saved = new XLIFF(file);
        assertTrue(saved.isCafeTranXLIFF);
        XLIFFUnit first = saved.getViewUnits().get(0);
        assertEquals("Fisch & <g id=\"1\"></g>Pommes <b><x id=\"2\"/>", first.getTargetText());
        assertEquals(-1, first.getMatchScore());
        assertEquals(4, first.getMatchType());
        assertEquals("Auf <g id=\"1\">Wiedersehen</g>", saved.getViewUnits().get(1).getTargetText());
    }

    @Test
    public void tagsOfTheOpenSegmentReachTheTranslation() throws Exception {
        MainView mv = TestSupport.start();
        // text in angle brackets that is no XLIFF element is characters, not a tag
        String source = "<bx id=\"1\"/>Click <g id=\"2\">OK</g> <b> now<ex id=\"1\"/>";
        File file = TestSupport.xliff(tmp.getRoot(), source.replace("<b>", "&lt;b&gt;"), "");
        TestSupport.onEDT(() -> {
            mv.getProjectView().openProject(file);
            return null;
        });
        MatchBoard mb = mv.getMatchBoard();
        TranslateEvent event = mv.getMemoryView().getTranslateEvent();
        assertEquals("<bx id=\"1\"/>Klicken Sie <b> jetzt OK<g id=\"2\"></g><ex id=\"1\"/>",
                mb.transferSegmentTags(source, "Klicken Sie <b> jetzt OK", event));
        // a tag the text lacks is appended, one it has is not repeated
        assertEquals("<g id=\"2\">OK</g> jetzt<bx id=\"1\"/><ex id=\"1\"/>",
                mb.matchHiddenNontranslatables("<g id=\"2\">OK</g> jetzt"));
        assertEquals("Click OK <b> now", XMLHelper.parseTags(source));
    }

    @Test
    public void unitsMarkedNotToTranslateAndUnparsableTargets() throws Exception {
        File file = tmp.newFile("p.xlf");
        java.nio.file.Files.write(file.toPath(), ("<xliff version=\"1.2\"><file source-language=\"en\" target-language=\"fr\"><body>"
                + "<trans-unit id=\"1\" translate=\"no\"><source>Code</source></trans-unit>"
                + "<trans-unit id=\"2\"><source>A &amp; B</source></trans-unit></body></file></xliff>").getBytes());
        XLIFF x = new XLIFF(file);
        assertFalse(x.isCafeTranXLIFF);
        assertFalse(x.getViewUnits().get(0).translate);
        XLIFFUnit u = x.getViewUnits().get(1);
        assertTrue(u.translate);
        assertEquals("A & B", u.getSourceText());
        // an unclosed tag: the text goes in as is
        u.setTargetText("<g id=\"1\">A & B <b");
        x.save(file);
        assertEquals("<g id=\"1\">A & B <b", new XLIFF(file).getViewUnits().get(1).getTargetText());
        assertEquals("<g id=\"1\">A & B <b", new XLIFF(file).findTarget("A & B"));
    }
}
