// Stand-in for BlueLib's DataTickets: the keys of the data an AnimationState carries.
package software.bluelib.loader.geckolib.constant;

import net.minecraft.class_1297;

import software.bluelib.loader.geckolib.data.EntityModelData;

public final class DataTickets {
    public record DataTicket<D>(String id) {
    }

    /** Animation time in ticks. */
    public static final DataTicket<Double> TICK = new DataTicket<>("tick");
    public static final DataTicket<class_1297> ENTITY = new DataTicket<>("entity");
    public static final DataTicket<EntityModelData> ENTITY_MODEL_DATA = new DataTicket<>("entity_model_data");

    private DataTickets() {}
}
