// Replacement for brigadier's CommandSyntaxException: a command that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Takes a plain message; brigadier's takes an exception type and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
