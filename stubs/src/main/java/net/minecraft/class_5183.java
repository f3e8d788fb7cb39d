// Stand-in for Minecraft's RuinedPortalStructure (class_5183): the members this mod calls, with plain behaviour (it places no pieces).
package net.minecraft;

import java.util.Optional;

public class class_5183 extends class_3195 {
    public class_5183(class_3195.class_7302 config) {
        super(config);
    }

    @Override
    protected Optional<class_3195.class_7150> method_38676(class_3195.class_7149 context) {
        return Optional.empty();
    }

    @Override
    public class_7151<?> method_41618() {
        return () -> class_3195.method_42699(class_5183::new);
    }
}
