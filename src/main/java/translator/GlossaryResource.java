/*
 * Holds one glossary file in memory as a list of source and target pairs read once at
 * construction. getTerms searches that list, and addTerm appends to both the file and the list so
 * they stay in step. A missing file gives an empty glossary, and the file is created by the first
 * addTerm.
 */
package translator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/*
 * A glossary: a file of tab-separated source and target terms in resources/glossaries.
 */
public class GlossaryResource {

    private final File file;
    private final List<String[]> entries = new ArrayList<>();

    public GlossaryResource(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Only the first two tab-separated fields count; lines with fewer are skipped and
                // further fields are ignored.
                String[] pair = line.split("\t");
                if (pair.length >= 2) {
                    entries.add(new String[]{pair[0].trim(), pair[1].trim()});
                }
            }
        }
    }

    public String getName() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "legal.txt" gives "legal"; dot > 0 keeps names such as ".terms" whole instead of leaving
        // an empty name.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /*
     * Returns the entries whose source term occurs in the text, ignoring case.
     */
    public List<String[]> getTerms(String text) {
        List<String[]> terms = new ArrayList<>();
        String lower = text.toLowerCase(Locale.ROOT);
        for (String[] pair : entries) {
            // A plain substring test: the term "cat" also matches "Concatenate", and an entry with
            // an empty source term matches every text.
            if (lower.contains(pair[0].toLowerCase(Locale.ROOT))) {
                terms.add(pair);
            }
        }
        return terms;
    }

    /*
     * Appends an entry to the glossary file.
     */
    public void addTerm(String source, String target) throws IOException {
        file.getParentFile().mkdirs();
        // Opened in append mode and written as UTF-8, matching how the constructor reads the file;
        // unlike loaded lines, the terms are not trimmed here.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            w.write(source + "\t" + target + "\n");
        }
        // Added only after the write succeeds, so on an IOException the in-memory list is
        // unchanged.
        entries.add(new String[]{source, target});
    }
}
