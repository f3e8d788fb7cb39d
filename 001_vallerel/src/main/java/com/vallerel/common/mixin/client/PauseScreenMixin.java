/*
 * Replaces the target screen's init and render with a custom pause menu whenever the shadowed
 * field_19319 flag is true, and leaves both alone otherwise. Init records that flag, computes one
 * scale and origin that fit the 228 by 228 art inside the screen, and builds every button through
 * bda$addButton, which maps art coordinates to screen coordinates and keeps each button in
 * bda$pauseButtons. Render then draws the background, the scaled texture and those buttons itself.
 * Init must run before render, since render reads the flag, origin, texture size and button list
 * that init sets.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.client.gui.BDAClientPauseActions;
import com.vallerel.common.client.gui.BDAPauseButton;
import com.vallerel.common.client.gui.BDAPlatformScreens;
import com.vallerel.common.internal.BDAResource;
import com.mojang.blaze3d.systems.RenderSystem;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_4185;
import net.minecraft.class_429;
import net.minecraft.class_433;
import net.minecraft.class_436;
import net.minecraft.class_437;
import net.minecraft.class_447;
import net.minecraft.class_457;
import net.minecraft.class_5244;
import net.minecraft.class_5522;
import net.minecraft.class_8216;
import net.minecraft.class_9782;
import net.minecraft.class_9807;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_433.class)
@SuppressWarnings("unused")
public abstract class PauseScreenMixin extends class_437 {
	@Unique
	private static final class_2960 BDA_PAUSE_MENU = BDAResource.resource("textures/gui/exit_screen_srgb.png");
	@Unique
	private static final URI BDA_DISCORD_INVITE = URI.create("https://community.example/invite");

	/**
	 * Size of the square pause-menu texture. The button layout below is given in the
	 * art's own coordinate space, which is scaled down to fit the screen when needed.
	 */
	@Unique
	private static final int BDA_TEXTURE_SIZE = 256;
	@Unique
	private static final int BDA_ART_WIDTH = 228;
	@Unique
	private static final int BDA_ART_HEIGHT = 228;

	@Shadow
	@Final
	private boolean field_19319;
	/**
	 * Copied from field_19319 on each init; while false, both injections return at once and the
	 * original init and render run unchanged.
	 */
	@Unique
	private boolean bda$customPauseMenu;
	@Unique
	private float bda$scale;
	@Unique
	private int bda$originX;
	@Unique
	private int bda$originY;
	@Unique
	private int bda$textureSize;
	@Unique
	private final List<BDAPauseButton> bda$pauseButtons = new ArrayList<>();

	protected PauseScreenMixin(class_2561 title) {
		super(title);
	}

	@Shadow
	private void method_47632() {
		throw new AssertionError();
	}

	@Inject(method = "init", at = @At("HEAD"), cancellable = true)
	private void bda$initializePauseMenu(CallbackInfo ci) {
		this.bda$customPauseMenu = this.field_19319;
		if (!this.bda$customPauseMenu) return;
		ci.cancel();
		// Init can run again on the same screen instance, so the list is emptied first; without
		// this, render would also draw the buttons left from every earlier init.
		this.bda$pauseButtons.clear();

		// Example: a 200 by 300 screen gives min(1, 0.877, 1.316) = 0.877, origin (0, 50) and
		// texture size round(224.56) = 225; on any screen at least 228 wide and tall the scale
		// stays 1 and the art is only centred.
		this.bda$scale = Math.min(1F, Math.min(this.field_22789 / (float) BDA_ART_WIDTH, this.field_22790 / (float) BDA_ART_HEIGHT));
		this.bda$originX = Math.round((this.field_22789 - BDA_ART_WIDTH * this.bda$scale) / 2F);
		this.bda$originY = Math.round((this.field_22790 - BDA_ART_HEIGHT * this.bda$scale) / 2F);
		this.bda$textureSize = Math.round(BDA_TEXTURE_SIZE * this.bda$scale);

		// Captures this as a class_437 so each screen opened by the buttons receives this screen
		// as its parent argument.
		class_437 self = this;
		BDAPauseButton resume = this.bda$addButton(11, 19, 206, 20,
				class_2561.method_43471("menu.returnToGame"),
				button -> {
					this.field_22787.method_1507(null);
					this.field_22787.field_1729.method_1612();
				});
		this.bda$addButton(11, 43, 100, 20,
				class_2561.method_43471("gui.advancements"),
				button -> this.field_22787.method_1507(new class_457(this.field_22787.field_1724.field_3944.method_2869(), self)));
		this.bda$addButton(117, 43, 100, 20,
				class_2561.method_43471("gui.stats"),
				button -> this.field_22787.method_1507(new class_447(self, this.field_22787.field_1724.method_3143())));

		URI feedbackUri = class_155.method_16673().method_48022() ? class_8216.field_43124 : class_8216.field_43123;
		this.bda$addButton(11, 67, 100, 20,
				class_2561.method_43471("menu.sendFeedback"),
				class_407.method_61037(self, feedbackUri));

		class_9782 serverLinks = this.field_22787.field_1724.field_3944.method_60885();
		// When method_60657 is true the slot holds the report-bugs button, otherwise it opens
		// class_9807 with the server links; both take the same art position.
		if (serverLinks.method_60657()) {
			BDAPauseButton reportBugs = this.bda$addButton(117, 67, 100, 20,
					class_2561.method_43471("menu.reportBugs"),
					class_407.method_61037(self, class_8216.field_43125));
			// The button stays inactive whenever the boolean chain read from class_155 returns
			// true.
			reportBugs.field_22763 = !class_155.method_16673().method_37912().method_38490();
		} else {
			this.bda$addButton(117, 67, 100, 20,
					class_2561.method_43471("menu.server_links"),
					button -> this.field_22787.method_1507(new class_9807(self, serverLinks)));
		}

		this.bda$addButton(11, 91, 100, 20,
				class_2561.method_43471("menu.options"),
				button -> this.field_22787.method_1507(new class_429(self, this.field_22787.field_1690)));
		if (this.field_22787.method_1496() && !this.field_22787.method_1576().method_3860()) {
			this.bda$addButton(117, 91, 100, 20,
					class_2561.method_43471("menu.shareToLan"),
					button -> this.field_22787.method_1507(new class_436(self)));
		} else {
			this.bda$addButton(117, 91, 100, 20,
					class_2561.method_43471("menu.playerReporting"),
					button -> this.field_22787.method_1507(new class_5522(self)));
		}

		BDAPauseButton mods = this.bda$addButton(11, 115, 206, 20,
				class_2561.method_43471("fml.menu.mods"),
				button -> BDAPlatformScreens.openModList(self));
		// Inactive when BDAPlatformScreens reports no mod list, so openModList is only reachable
		// from here when one exists.
		mods.field_22763 = BDAPlatformScreens.hasModList();

		this.bda$addButton(11, 147, 206, 25,
				class_2561.method_43471("bda.gui.settings"),
				button -> BDAClientPauseActions.openSettings(self));

		class_2561 disconnectText = this.field_22787.method_1542() ? class_2561.method_43471("menu.returnToMenu") : class_5244.field_45692;
		this.bda$addButton(11, 172, 206, 25,
				disconnectText,
				button -> {
					// Deactivated before the disconnect call so further clicks on the same button
					// cannot start it again.
					button.field_22763 = false;
					this.field_22787.method_44377().method_46552(this.field_22787, self, this::method_47632, true);
				});

		this.bda$addButton(49, 201, 168, 18,
				class_2561.method_43471("bda.gui.join_discord"),
				button -> this.bda$confirmDiscordInvite(self));

		this.method_48265(resume);
	}

	@Unique
	private void bda$confirmDiscordInvite(class_437 pParent) {
		// Whatever the answer, the parent screen is shown again afterwards; the external link is
		// opened only on a confirmed answer.
		this.field_22787.method_1507(new class_407(confirmed -> {
			if (confirmed) {
				BDAClientPauseActions.openExternalUri(BDA_DISCORD_INVITE);
			}
			this.field_22787.method_1507(pParent);
		}, class_2561.method_43471("bda.gui.discord.confirm.title"),
				class_2561.method_43471("bda.gui.discord.confirm.message"),
				BDA_DISCORD_INVITE, class_5244.field_24335, true));
	}

	@Unique
	private BDAPauseButton bda$addButton(int pX, int pY, int pWidth, int pHeight, class_2561 pLabel, class_4185.class_4241 pAction) {
		int x = this.bda$originX + Math.round(pX * this.bda$scale);
		int y = this.bda$originY + Math.round(pY * this.bda$scale);
		// Size is the difference of rounded edges rather than a rounded size, so spacing stays
		// consistent: at scale 0.5 the button at offsets 11 to 111 spans 6 to 56 and the one at
		// 117 to 217 spans 59 to 109, each 50 wide.
		int width = Math.round((pX + pWidth) * this.bda$scale) - Math.round(pX * this.bda$scale);
		int height = Math.round((pY + pHeight) * this.bda$scale) - Math.round(pY * this.bda$scale);
		BDAPauseButton button = new BDAPauseButton(x, y, width, height, pLabel, pAction);
		this.bda$pauseButtons.add(button);
		// The button goes both into bda$pauseButtons, which render walks, and to method_37063,
		// whose return value is handed back to the caller.
		return this.method_37063(button);
	}

	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void bda$renderPauseMenu(class_332 pGuiGraphics, int pMouseX, int pMouseY, float pPartialTick, CallbackInfo ci) {
		if (!this.bda$customPauseMenu) return;
		// Cancelling skips the original render entirely, so background, art and buttons are drawn
		// below in that order, buttons last so they sit on top of the texture.
		ci.cancel();

		this.method_25420(pGuiGraphics, pMouseX, pMouseY, pPartialTick);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		pGuiGraphics.method_51422(1F, 1F, 1F, 1F);
		// Nearest filtering keeps the pixel art sharp.
		this.field_22787.method_1531().method_4619(BDA_PAUSE_MENU).method_4527(false, false);
		// The full 256-pixel texture is squeezed into bda$textureSize from the same origin and
		// scale the buttons use, so at scale 0.877 it covers 225 pixels.
		pGuiGraphics.method_25293(BDA_PAUSE_MENU, this.bda$originX, this.bda$originY, this.bda$textureSize, this.bda$textureSize,
				0F, 0F, BDA_TEXTURE_SIZE, BDA_TEXTURE_SIZE, BDA_TEXTURE_SIZE, BDA_TEXTURE_SIZE);
		pGuiGraphics.method_51422(1F, 1F, 1F, 1F);
		for (BDAPauseButton button : this.bda$pauseButtons) {
			button.method_25394(pGuiGraphics, pMouseX, pMouseY, pPartialTick);
		}
	}
}
