package translator.tmx;

import java.util.ArrayList;
import java.util.List;

/*
 * The translation units of a memory: source and target pairs in insertion order.
 */
public class TMX {

    private final List<String[]> units = new ArrayList<>();

    /*
     * Adds a unit. Duplicates mode 0 replaces the target of a unit with the same source instead,
     * mode 1 keeps both. The three middle arguments are not used.
     */
    public synchronized void update(String source, String target, String a, String b, String c, int duplicatesMode) {
        if (duplicatesMode == 0) {
            for (String[] u : units) {
                if (u[0].equals(source)) {
                    u[1] = target;
                    return;
                }
            }
        }
        units.add(new String[]{source, target});
    }

    /*
     * The target of the first unit with exactly this source, or null.
     */
    public synchronized String getTarget(String source) {
        for (String[] u : units) {
            if (u[0].equals(source)) {
                return u[1];
            }
        }
        return null;
    }

    public synchronized int size() {
        return units.size();
    }

    synchronized List<String[]> getUnits() {
        return new ArrayList<>(units);
    }
}
