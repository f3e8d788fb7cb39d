// Stand-in for Minecraft's Urls (class_8216): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.net.URI;

public final class class_8216 {
    public static final URI field_43124 = URI.create("https://example.invalid/feedback/java");
    public static final URI field_43123 = URI.create("https://example.invalid/feedback/snapshot");
    public static final URI field_43125 = URI.create("https://example.invalid/bugs/snapshot");

    private class_8216() {
    }
}
