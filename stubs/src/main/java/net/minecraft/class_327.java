// Stand-in for Minecraft's TextRenderer (class_327): text is measured with fixed glyph widths and wrapped by words.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public final int field_2000 = 9;

    /**
     * In this stub every character except a space is 6 wide and a space is 4. In Minecraft each
     * glyph's width comes from its font, so measured widths, trimming and wrap points can differ.
     */
    private static int charWidth(char c) {
        return c == ' ' ? 4 : 6;
    }

    public int method_1727(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) width += charWidth(text.charAt(i));
        return width;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        return method_1727(text.text());
    }

    public String method_27523(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
            if (width > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && method_1727(candidate) > maxWidth) {
                    lines.add(ordered(line.toString()));
                    line.setLength(0);
                    candidate = word;
                }
                while (method_1727(candidate) > maxWidth && candidate.length() > 1) {
                    String head = method_27523(candidate, maxWidth);
                    if (head.isEmpty()) head = candidate.substring(0, 1);
                    lines.add(ordered(head));
                    candidate = candidate.substring(head.length());
                }
                line.setLength(0);
                line.append(candidate);
            }
            lines.add(ordered(line.toString()));
        }
        return lines;
    }

    private static class_5481 ordered(String line) {
        return () -> line;
    }
}
