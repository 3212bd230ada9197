/*
 * Holds string key/value pairs in a Hashtable, filled from the lines of a file through
 * FileUtil.readLines or from a given array, and compares tables by content.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PropertyTable {

    private final Hashtable table;

    public PropertyTable(String path) throws IOException {
        this(FileUtil.readLines(path));
    }

    // Parses "key=value" lines; keys starting with '#' are skipped.
    public PropertyTable(String[] lines) {
        int idx;
        this.table = new Hashtable(lines.length);
        for (int i = 0; i < lines.length; i++) {
            // Splits at the first '=' only, so "a = b=c" gives key "a" and value "b=c"; lines
            // without '=' or with an empty key are skipped, and a repeated key keeps its last
            // value.
            if ((idx = lines[i].indexOf('=')) != -1) {
                String key = lines[i].substring(0, idx).trim();
                if (key.length() > 0 && key.charAt(0) != '#') {
                    this.table.put(key, lines[i].substring(idx + 1).trim());
                }
            }
        }
    }

    private String[] keys() {
        Enumeration enumeration = this.table.keys();
        String[] array = new String[this.table.size()];
        // The array is sized from size() before enumerating, so its length matches the number of
        // keys enumerated.
        for (int i = 0; i < array.length; i++) {
            array[i] = (String) enumeration.nextElement();
        }
        return array;
    }

    public final String put(String key, String value) {
        // Returns the previous value for key, or null if there was none.
        return (String) this.table.put(key, value);
    }

    public final String get(String key) {
        return (String) this.table.get(key);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof PropertyTable)) {
            return false;
        }
        PropertyTable properties = (PropertyTable) o;
        String[] ownKeys = keys();
        String[] otherKeys = properties.keys();
        // Tables are equal when they hold the same number of keys and each own key maps to an
        // equal value in the other; a key missing there gives null from get, so the result is
        // false.
        if (ownKeys.length != otherKeys.length) {
            return false;
        }
        for (int i = 0; i < ownKeys.length; i++) {
            if (!get(ownKeys[i]).equals(properties.get(ownKeys[i]))) {
                return false;
            }
        }
        return true;
    }

    public final String toString() {
        return this.table.toString();
    }
}
