// Working replacement for the maker's MrLibCore class MrLibColors, written from the plug-in's calls:
// colorize only. Bodies are our own.
package eu.fenvilix.mrlibcore.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MrLibColors {

    private static final Pattern GRADIENT = Pattern.compile("\\{#([0-9a-fA-F]{6})>}(.*?)\\{#([0-9a-fA-F]{6})<}");
    private static final Pattern HEX = Pattern.compile("\\{#([0-9a-fA-F]{6})}");
    private static final String CODES = "0123456789abcdefklmnorx";

    private MrLibColors() {
    }

    /**
     * Translates {#a>}text{#b<} gradients, {#rrggbb} colours and &amp; codes into section-sign codes.
     */
    public static String colorize(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = GRADIENT.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(gradient(m.group(2), m.group(1), m.group(3))));
        }
        m.appendTail(out);

        m = HEX.matcher(out.toString());
        out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(hex(m.group(1))));
        }
        m.appendTail(out);

        char[] chars = out.toString().toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** §x§r§r§g§g§b§b for a six-digit hex colour. */
    private static String hex(String rgb) {
        StringBuilder sb = new StringBuilder("\u00a7x");
        for (char c : rgb.toLowerCase().toCharArray()) {
            sb.append('\u00a7').append(c);
        }
        return sb.toString();
    }

    /** Colours each visible character along the gradient; format codes (&amp;l, &amp;o ...) inside are kept. */
    private static String gradient(String text, String from, String to) {
        int visible = 0;
        for (int i = 0; i < text.length(); i++) {
            if (isCode(text, i)) {
                i++;
            } else {
                visible++;
            }
        }
        int r1 = Integer.parseInt(from.substring(0, 2), 16), g1 = Integer.parseInt(from.substring(2, 4), 16), b1 = Integer.parseInt(from.substring(4, 6), 16);
        int r2 = Integer.parseInt(to.substring(0, 2), 16), g2 = Integer.parseInt(to.substring(2, 4), 16), b2 = Integer.parseInt(to.substring(4, 6), 16);

        StringBuilder formats = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (int i = 0; i < text.length(); i++) {
            if (isCode(text, i)) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                if (code == 'r') {
                    formats.setLength(0);
                } else if (code >= 'k' && code <= 'o') {
                    formats.append('\u00a7').append(code);
                }
                i++;
                continue;
            }
            double t = visible <= 1 ? 0 : (double) index / (visible - 1);
            int r = (int) Math.round(r1 + (r2 - r1) * t);
            int g = (int) Math.round(g1 + (g2 - g1) * t);
            int b = (int) Math.round(b1 + (b2 - b1) * t);
            sb.append(hex(String.format("%02x%02x%02x", r, g, b))).append(formats).append(text.charAt(i));
            index++;
        }
        return sb.toString();
    }

    private static boolean isCode(String text, int i) {
        char c = text.charAt(i);
        return (c == '&' || c == '\u00a7') && i + 1 < text.length()
                && CODES.indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0;
    }
}
