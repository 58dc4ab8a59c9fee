package de.renmetix.setplugin.mcp.tool.kb.knowledge;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Faltet Text auf eine akzent-, umlaut- und eszett-insensitive Vergleichsform.
 *
 * <p>
 * Der Text wird in Kleinbuchstaben umgewandelt und per {@link Normalizer} kompatibel zerlegt;
 * anschließend werden kombinierende Zeichen entfernt. Buchstaben ohne solche Zerlegung
 * ({@code ß}, Ligaturen und einige weitere Sonderbuchstaben) werden ergänzend transliteriert.
 */
public final class TextFolding {

    private TextFolding() {
    }

    /**
     * @param text optionaler Rohtext
     * @return in Kleinbuchstaben gefaltete, diakritiklose Vergleichsform
     */
    public static String fold(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Lowercasing with Locale.ROOT avoids locale-specific mappings, and NFKD splits "ü" into
        // "u" plus a combining mark and ligatures such as "ﬁ" into "fi".
        String stripped = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD);
        StringBuilder folded = new StringBuilder(stripped.length());
        // Works on UTF-16 units, so each surrogate of a supplementary character is copied on its
        // own.
        for (int index = 0; index < stripped.length(); index++) {
            char character = stripped.charAt(index);
            if (!isCombiningMark(character)) {
                folded.append(replacement(character));
            }
        }
        return folded.toString();
    }

    private static boolean isCombiningMark(char character) {
        int type = Character.getType(character);
        return type == Character.NON_SPACING_MARK
               || type == Character.ENCLOSING_MARK
               || type == Character.COMBINING_SPACING_MARK;
    }

    /**
     * Covers lowercase letters that NFKD does not decompose: "Straße" folds to "strasse"; all
     * other characters pass through unchanged.
     */
    private static String replacement(char character) {
        return switch (character) {
            case 'ß' -> "ss";
            case 'ø' -> "o";
            case 'æ' -> "ae";
            case 'œ' -> "oe";
            case 'ð', 'đ' -> "d";
            case 'þ' -> "th";
            case 'ł' -> "l";
            case 'ħ' -> "h";
            case 'ŧ' -> "t";
            case 'ı' -> "i";
            case 'ĸ' -> "k";
            case 'ŉ' -> "n";
            default -> String.valueOf(character);
        };
    }
}
