/*
 * Holds profile settings as strings keyed by integer id. Ints are converted to text when written
 * and parsed when read. A profile can be copied, merged from another profile, or written out as
 * XML item elements.
 */
package it.valrevan.openvpn;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import org.xmlpull.v1.XmlSerializer;

public class BaseProfile implements Serializable {
    /**
     * No value is ever null, because putText and putString store an empty string for null and
     * Hashtable rejects null values.
     */
    private Hashtable<Integer, String> values;

    public BaseProfile() {
        values = new Hashtable<>();
    }

    public BaseProfile(final BaseProfile other) {
        values = new Hashtable<>(other.values);
    }

    public void putInt(final int id, final int i) {
        values.put(id, Integer.toString(i));
    }

    public void putText(final int id, final CharSequence c) {
        values.put(id, c == null ? "" : c.toString());
    }

    public void putString(final int id, final String s) {
        values.put(id, s == null ? "" : s);
    }

    /**
     * With overwrite false, only ids absent here are copied. An id that clearValue set to "" still
     * counts as present and keeps its empty value.
     */
    public void mergeFrom(final BaseProfile other, final boolean overwrite) {
        for (final int id : other.values.keySet())
            if (overwrite || !values.containsKey(id))
                values.put(id, other.values.get(id));
    }

    protected void writeXml(final XmlSerializer s) throws IOException {
        // Each entry becomes <item id="N">text</item>. Hashtable iteration order is unspecified,
        // so the order of the items can vary between writes.
        for (final int id : values.keySet()) {
            s.startTag(null, "item");
            s.attribute(null, "id", Integer.toString(id));
            s.text(values.get(id));
            s.endTag(null, "item");
        }
    }

    /**
     * A missing id, or text that does not parse such as "" or "12a", gives defaultValue; "12"
     * gives 12.
     */
    public int getIntOr(final int id, final int defaultValue) {
        final String value = values.get(id);
        int ret = defaultValue;
        try {
            ret = Integer.parseInt(value);
        } catch (final Exception ignored) {
        }
        return ret;
    }

    /**
     * Keeps the key with an empty value rather than removing it, so contains still returns true
     * and mergeFrom without overwrite will not fill it in.
     */
    public void clearValue(final int id) {
        values.put(id, "");
    }

    public String getString(final int id) {
        final String s = values.get(id);
        if (s == null)
            return "";
        else
            return s;
    }

    public int getInt(final int id) {
        final String value = values.get(id);
        int ret = 0;
        try {
            ret = Integer.parseInt(value);
        } catch (final Exception ignored) {
        }
        return ret;
    }

    public boolean contains(final int id) {
        return values.containsKey(id);
    }

    public void remove(final int id) {
        values.remove(id);
    }
}
