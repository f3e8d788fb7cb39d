// Stand-in for Minecraft's TradeOffer (class_1914): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Unlike Minecraft's TradeOffer, this offer has no flag for rewarding the player with experience.
 */
public class class_1914 {
    public static final Codec<class_1914> field_48849 = Codec.of(class_1914::encode, class_1914::decode);

    private final class_9306 firstBuyItem;
    private final Optional<class_9306> secondBuyItem;
    private final class_1799 sellItem;
    private int uses;
    private final int maxUses;
    private int specialPrice;
    private int demandBonus;
    private final float priceMultiplier;
    private final int merchantExperience;

    public class_1914(class_9306 firstBuyItem, class_1799 sellItem, int maxUses, int merchantExperience, float priceMultiplier) {
        this(firstBuyItem, Optional.empty(), sellItem, 0, maxUses, merchantExperience, priceMultiplier, 0);
    }

    public class_1914(class_9306 firstBuyItem, Optional<class_9306> secondBuyItem, class_1799 sellItem, int uses, int maxUses,
                      int merchantExperience, float priceMultiplier, int demandBonus) {
        this.firstBuyItem = firstBuyItem;
        this.secondBuyItem = secondBuyItem;
        this.sellItem = sellItem;
        this.uses = uses;
        this.maxUses = maxUses;
        this.merchantExperience = merchantExperience;
        this.priceMultiplier = priceMultiplier;
        this.demandBonus = demandBonus;
    }

    public class_9306 method_57556() {
        return firstBuyItem;
    }

    public Optional<class_9306> method_57557() {
        return secondBuyItem;
    }

    public class_1799 method_19272() {
        int base = firstBuyItem.comp_2425();
        int adjusted = base + Math.max(0, (int) Math.floor(base * demandBonus * priceMultiplier)) + specialPrice;
        return firstBuyItem.itemStack().method_46651(Math.max(1, Math.min(adjusted, firstBuyItem.item().maxCount)));
    }

    public class_1799 method_8247() {
        return secondBuyItem.map(class_9306::itemStack).orElse(class_1799.field_8037);
    }

    public class_1799 method_8250() {
        return sellItem;
    }

    public class_1799 method_18019() {
        return sellItem.method_7972();
    }

    /** The payment pays this offer: the asked items, at least as many as the displayed prices. */
    public boolean method_16952(class_1799 first, class_1799 second) {
        // Only the item of each payment stack is compared, where Minecraft's TradedItem match also
        // requires the offer's component conditions.
        if (!first.method_31574(firstBuyItem.item()) || first.method_7947() < method_19272().method_7947()) return false;
        return secondBuyItem.map(item -> second.method_31574(item.item()) && second.method_7947() >= item.comp_2425())
                .orElse(second.method_7960());
    }

    /** Takes the prices from the payment stacks when they pay this offer. */
    public boolean method_16953(class_1799 first, class_1799 second) {
        if (!method_16952(first, second)) return false;
        first.method_7934(method_19272().method_7947());
        second.method_7934(method_8247().method_7947());
        return true;
    }

    public int method_8249() {
        return uses;
    }

    public int method_8248() {
        return maxUses;
    }

    public void method_8244() {
        uses++;
    }

    public void method_19275() {
        uses = 0;
    }

    public boolean method_8255() {
        return uses >= maxUses;
    }

    public int method_19277() {
        return specialPrice;
    }

    public void method_19273(int specialPrice) {
        this.specialPrice = specialPrice;
    }

    public float method_19278() {
        return priceMultiplier;
    }

    public int method_19279() {
        return merchantExperience;
    }

    public int method_21725() {
        return demandBonus;
    }

    private static <T> T encodeItem(DynamicOps<T> ops, class_9306 item) {
        Map<String, T> map = new LinkedHashMap<>();
        map.put("id", ops.createString(class_7923.field_41178.method_10221(item.item()).toString()));
        map.put("count", ops.createNumeric(item.comp_2425()));
        return ops.createMap(map);
    }

    private static <T> DataResult<class_9306> item(DynamicOps<T> ops, T input) {
        return ops.getMap(input).map(map -> new class_9306(
                class_7923.field_41178.method_10223(class_2960.method_60654(ops.getStringValue(map.get("id")).getOrThrow())),
                ops.getNumberValue(map.get("count")).getOrThrow().intValue()));
    }

    /**
     * Each buy entry holds only id and count, without the component conditions Minecraft's
     * TradedItem codec carries, and no rewardExp entry is stored.
     */
    private static DataResult<Object> encode(DynamicOps<Object> ops, class_1914 offer) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("buy", encodeItem(ops, offer.firstBuyItem));
        offer.secondBuyItem.ifPresent(second -> map.put("buyB", encodeItem(ops, second)));
        map.put("sell", class_2509.field_11560.convertTo(ops, offer.sellItem.method_57375(null)));
        map.put("uses", ops.createNumeric(offer.uses));
        map.put("maxUses", ops.createNumeric(offer.maxUses));
        map.put("specialPrice", ops.createNumeric(offer.specialPrice));
        map.put("demand", ops.createNumeric(offer.demandBonus));
        map.put("priceMultiplier", ops.createNumeric(offer.priceMultiplier));
        map.put("xp", ops.createNumeric(offer.merchantExperience));
        return DataResult.success(ops.createMap(map));
    }

    private static DataResult<class_1914> decode(DynamicOps<Object> ops, Object input) {
        return ops.getMap(input).flatMap(map -> item(ops, map.get("buy")).map(buy -> {
            Optional<class_9306> buyB = map.containsKey("buyB") ? Optional.of(item(ops, map.get("buyB")).getOrThrow()) : Optional.empty();
            class_2520 sellNbt = ops.convertTo(class_2509.field_11560, map.get("sell"));
            class_1914 offer = new class_1914(buy, buyB, class_1799.method_57360(null, sellNbt).orElse(class_1799.field_8037),
                    number(ops, map, "uses").intValue(), number(ops, map, "maxUses").intValue(), number(ops, map, "xp").intValue(),
                    number(ops, map, "priceMultiplier").floatValue(), number(ops, map, "demand").intValue());
            offer.specialPrice = number(ops, map, "specialPrice").intValue();
            return offer;
        }));
    }

    private static Number number(DynamicOps<Object> ops, Map<String, Object> map, String key) {
        return map.containsKey(key) ? ops.getNumberValue(map.get(key)).getOrThrow() : 0;
    }
}
