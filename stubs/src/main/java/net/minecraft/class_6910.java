// Stand-in for Minecraft's DensityFunction (class_6910): the members this mod calls, with plain behaviour.
package net.minecraft;

public interface class_6910 {
    double method_40464(class_6912 pos);

    default void method_40470(double[] densities, class_6911 applier) {
        applier.method_40478(densities, this);
    }

    double comp_377();

    double comp_378();

    interface class_6911 {
        class_6912 method_40477(int index);

        void method_40478(double[] densities, class_6910 function);
    }

    interface class_6912 {
        int comp_371();

        int comp_372();

        int comp_373();

        default class_6748 method_39327() {
            return class_6748.method_39336();
        }
    }
}
