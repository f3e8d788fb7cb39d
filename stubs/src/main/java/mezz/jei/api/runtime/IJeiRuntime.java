// Stand-in for JEI's IJeiRuntime: the running JEI instance handed to plugins (no member is used).
package mezz.jei.api.runtime;

public interface IJeiRuntime {
}
