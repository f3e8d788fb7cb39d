// Replacement for brigadier's StringReader: a cursor over a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public boolean canRead() { return cursor < string.length(); }

    public char peek() { return string.charAt(cursor); }

    public void skip() { cursor++; }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Stops only at a space, while brigadier's reader stops at any character other than
        // letters, digits and _-.+.
        int start = cursor;
        while (canRead() && peek() != ' ') skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        String token = readUnquotedString();
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + token + "'");
        }
    }

    public boolean readBoolean() throws CommandSyntaxException {
        String token = readUnquotedString();
        if (token.equals("true")) return true;
        if (token.equals("false")) return false;
        throw new CommandSyntaxException("Invalid bool, expected true or false but found '" + token + "'");
    }
}
