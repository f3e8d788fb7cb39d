// Stand-in for Minecraft's ProgressListener (class_3536): progress reporting does nothing here.
package net.minecraft;

public interface class_3536 {
}
