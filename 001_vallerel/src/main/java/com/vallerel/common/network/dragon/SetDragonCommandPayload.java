/*
 * Carries a dragon profile UUID and a DragonCommand from client to server to set that dragon's
 * command. encode writes the UUID and then the command's ordinal as an int. decode reads both in
 * the same order, bounds-checks the index against DragonCommand.values(), and passes the result to
 * the canonical constructor, which also runs for locally built payloads.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Client request that sets the command of the dragon with the given profile ID. */
public record SetDragonCommandPayload(UUID profileId, DragonCommand command)
        implements NetworkPacket<SetDragonCommandPayload> {
    public static final class_2960 ID = BDAResource.resource("set_dragon_command");
    public static final class_8710.class_9154<SetDragonCommandPayload> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_9129, SetDragonCommandPayload> CODEC = class_9139.method_56437(
            (buffer, payload) -> writePayload(buffer, payload),
            buffer -> decode(buffer)
    );

    /**
     * The ID is replaced by whatever DragonProfileNetworkLimits.requireDragonId returns; a null
     * command is rejected here because encode calls command.ordinal() on it.
     */
    public SetDragonCommandPayload {
        profileId = DragonProfileNetworkLimits.requireDragonId(profileId, "profileId");
        if (command == null) {
            throw new NullPointerException("command");
        }
    }

    private static SetDragonCommandPayload decode(class_9129 pBuffer) {
        UUID profileId = pBuffer.method_10790();
        int commandIndex = pBuffer.method_10816();
        DragonCommand[] commands = DragonCommand.values();
        // Rejects indexes outside the enum before indexing; because the wire value is an ordinal,
        // both sides need the same constant order.
        if (commandIndex < 0 || commandIndex >= commands.length) {
            throw new IllegalArgumentException("Unknown dragon command index: " + commandIndex);
        }
        return new SetDragonCommandPayload(profileId, commands[commandIndex]);
    }

    @Override
    public void encode(@NotNull class_9129 pBuffer) {
        pBuffer.method_10797(profileId);
        pBuffer.method_10804(command.ordinal());
    }

    @Override
    public @NotNull class_2960 getId() {
        return ID;
    }

    private static void writePayload(class_9129 pBuffer, SetDragonCommandPayload pPayload) {
        pPayload.encode(pBuffer);
    }
}
