/*
 * Loads the side mod list when first needed and runs each mod's common, server or client
 * initializer against the matching API instance, recording which mods succeeded for each side.
 * Each init method claims its side under the instance lock and then does the work outside it, so a
 * side runs at most once however often it is called. The getters return read-only views, and each
 * per-side list stays empty until its init method has run.
 */
package com.vallerel.common.platform;

import com.vallerel.common.BDAConstants;
import com.vallerel.common.BDAImplementation;
import com.vallerel.common.api.contract.BDAPlugin;
import com.vallerel.common.api_contract_impl.BDACommonApiImpl;
import com.vallerel.common.api_contract_impl.client.BDAClientApiImpl;
import com.vallerel.common.api_contract_impl.server.BDAServerApiImpl;
import com.vallerel.core.api.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;

/**
 * Loads side mods once and runs their common, server and client initializers, each side at most once.
 */
public class SideModManager {

	public static final SideModManager INSTANCE = new SideModManager();

	private List<BDAPlugin> allSideMods;
	private final List<BDAPlugin> commonSideMods = new ArrayList<>();
	private final List<BDAPlugin> serverSideMods = new ArrayList<>();
	private final List<BDAPlugin> clientSideMods = new ArrayList<>();

	private boolean commonInitialized = false;
	private boolean serverInitialized = false;
	private boolean clientInitialized = false;

	private SideModManager() {
	}

	private void loadAllIfNeeded() {
		if (this.allSideMods != null) {
			return;
		}
		List<BDAPlugin> loaded = BDAConstants.implementation.loadSideMods();
		// A null result from the implementation counts as no side mods, so later iteration and
		// size calls need no null check.
		this.allSideMods = loaded != null ? loaded : Collections.emptyList();
		Logger.info(class_2561.method_43470("Loaded " + this.allSideMods.size() + " side mod(s)"));
	}

	private void initSide(List<BDAPlugin> target, Consumer<BDAPlugin> initializer, String sideName) {
		this.loadAllIfNeeded();
		for (BDAPlugin sideMod : this.allSideMods) {
			// A failing mod is logged and left out of the side's list while the remaining mods
			// still run, so the logged count covers only the successes.
			try {
				initializer.accept(sideMod);
				target.add(sideMod);
			} catch (Throwable t) {
				Logger.warn(class_2561
					.method_43470("Failed to initialize " + sideName + " for side mod: '" + sideMod.getModId() + "'"), t);
			}
		}
		Logger.info(class_2561
			.method_43470("Initialized " + target.size() + " " + sideName + " side mod(s)"));
	}

	public void initCommon() {
		synchronized (this) {
			if (this.commonInitialized) {
				return;
			}
			// The flag is set before initSide runs, so a second call returns at once even while
			// the first is still working or if it failed.
			this.commonInitialized = true;
		}
		this.initSide(this.commonSideMods,
			mod -> mod.initializeCommon(BDACommonApiImpl.INSTANCE),
			BDAImplementation.Environment.COMMON.toString());
	}

	public void initServer() {
		synchronized (this) {
			if (this.serverInitialized) {
				return;
			}
			this.serverInitialized = true;
		}
		this.initSide(this.serverSideMods,
			mod -> mod.initializeServer(BDAServerApiImpl.INSTANCE),
			BDAImplementation.Environment.SERVER.toString());
	}

	public void initClient() {
		synchronized (this) {
			if (this.clientInitialized) {
				return;
			}
			this.clientInitialized = true;
		}
		this.initSide(this.clientSideMods,
			mod -> mod.initializeClient(BDAClientApiImpl.INSTANCE),
			BDAImplementation.Environment.CLIENT.toString());
	}

	public List<BDAPlugin> getAllSideMods() {
		this.loadAllIfNeeded();
		// This loads the list if no init method has done so yet, unlike the per-side getters
		// below, which never trigger loading.
		return Collections.unmodifiableList(this.allSideMods);
	}

	public List<BDAPlugin> getCommonSideMods() {
		return Collections.unmodifiableList(this.commonSideMods);
	}

	public List<BDAPlugin> getServerSideMods() {
		return Collections.unmodifiableList(this.serverSideMods);
	}

	public List<BDAPlugin> getClientSideMods() {
		return Collections.unmodifiableList(this.clientSideMods);
	}
}
