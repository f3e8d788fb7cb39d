/*
 * Tests the packet registry with a small Ping packet whose ids sit in the nrtest namespace, so
 * entries registered elsewhere can be filtered out. The first test shows each registration call
 * reads only its own direction's list, and a repeated id keeps its first place while holding the
 * later entry; the second round-trips a Ping through its registered codec.
 */
package com.vallerel.core.api.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.util.Collection;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_9129;

import org.junit.jupiter.api.Test;

class NetworkRegistryTest {

	private record Ping(class_2960 getId, String text, int value) implements NetworkPacket<Ping> {
		@Override
		public void encode(class_9129 pBuf) {
			// Writes the text then the value; the decoder in info reads them back in that same
			// order.
			pBuf.method_10814(this.text).method_10804(this.value);
		}
	}

	private static PacketRegisterInfo<Ping> info(String path) {
		class_2960 id = class_2960.method_60655("nrtest", path);
		return new PacketRegisterInfo<>(id, buf -> new Ping(id, buf.method_19772(), buf.method_10816()), new PacketHandler<Ping>() { });
	}

	private static List<String> ours(Collection<PacketRegisterInfo<?>> payloads) {
		return payloads.stream().map(PacketRegisterInfo::getId).filter(id -> id.method_12836().equals("nrtest"))
				.map(class_2960::method_12832).toList();
	}

	private record Provider(List<PacketRegisterInfo<?>> c2s, List<PacketRegisterInfo<?>> s2c)
			implements PacketProvider.C2SPacketProvider, PacketProvider.S2CPacketProvider {
		@Override
		public List<PacketRegisterInfo<?>> getC2SPacketInfoList() {
			return this.c2s;
		}

		@Override
		public List<PacketRegisterInfo<?>> getS2CPacketInfoList() {
			return this.s2c;
		}
	}

	@Test
	void eachDirectionTakesOnlyItsOwnListAndKeepsOneEntryPerId() {
		PacketRegisterInfo<Ping> replacement = info("up");
		NetworkRegistry.registerC2SPacketProvider(new Provider(List.of(info("up"), info("aim")), List.of(info("ignored"))));
		NetworkRegistry.registerS2CPacketProvider(new Provider(List.of(info("ignored")), List.of(info("down"))));
		NetworkRegistry.registerC2SPacketProvider(new Provider(List.of(replacement), List.of()));

		// Up, aim and then up again were registered for C2S; a single up, still first, shows the
		// repeat replaced rather than appended, and no ignored entry leaked in from the other
		// direction's list.
		assertEquals(List.of("up", "aim"), ours(NetworkRegistry.getC2SPayloads()));
		assertEquals(List.of("down"), ours(NetworkRegistry.getS2CPayloads()));
		assertTrue(NetworkRegistry.getC2SPayloads().contains(replacement));
	}

	@Test
	void theDefaultCodecWritesWithEncodeAndReadsWithTheDecoder() {
		PacketRegisterInfo<Ping> info = info("ping");
		class_9129 buf = new class_9129(Unpooled.buffer(), null);
		Ping sent = new Ping(info.getId(), "hello", 300);

		info.getCodec().encode(buf, sent);

		assertEquals(sent, info.getCodec().decode(buf));
		// No bytes left shows that decode consumed exactly what encode wrote.
		assertEquals(0, buf.readableBytes());
		assertEquals(info.getId(), sent.method_56479().comp_2242());
	}

}
