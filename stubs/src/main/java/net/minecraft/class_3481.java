// Stand-in for Minecraft's BlockTags (class_3481): the tags this mod names, as keys into the registry's tags.
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2248> field_15462 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_15462"));
    public static final class_6862<class_2248> field_15466 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_15466"));
    public static final class_6862<class_2248> field_15468 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_15468"));
    public static final class_6862<class_2248> field_15471 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_15471"));
    public static final class_6862<class_2248> field_15475 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_15475"));
    public static final class_6862<class_2248> field_15502 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_15502"));
    public static final class_6862<class_2248> field_15503 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_15503"));
    public static final class_6862<class_2248> field_16443 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_16443"));
    public static final class_6862<class_2248> field_17619 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_17619"));
    public static final class_6862<class_2248> field_20339 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_20339"));
    public static final class_6862<class_2248> field_22414 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_22414"));
    public static final class_6862<class_2248> field_23062 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_23062"));
    public static final class_6862<class_2248> field_25806 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_25806"));
    public static final class_6862<class_2248> field_28988 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_28988"));
    public static final class_6862<class_2248> field_28989 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_28989"));
    public static final class_6862<class_2248> field_28990 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_28990"));
    public static final class_6862<class_2248> field_28991 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_28991"));
    public static final class_6862<class_2248> field_29193 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_29193"));
    public static final class_6862<class_2248> field_29194 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_29194"));
    public static final class_6862<class_2248> field_29195 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_29195"));
    public static final class_6862<class_2248> field_29822 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_29822"));
    public static final class_6862<class_2248> field_29823 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_29823"));
    public static final class_6862<class_2248> field_35567 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_35567"));
    public static final class_6862<class_2248> field_39030 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_39030"));
    public static final class_6862<class_2248> field_44470 = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("standin/field_44470"));

    private class_3481() {
    }
}
