/*
 * Loads the Night Fury rig once, on the first call to rig(), through a lazy holder class. The
 * geometry and animation JSON files under /assets/bda/ are opened as UTF-8 readers, passed to
 * MountedAuthoredRig.read with the clip prefix and the NightFuryAmbientMotion clips, then closed.
 * A missing resource or read failure surfaces as IllegalStateException.
 */
package com.vallerel.common.entity.dragon;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/** Lazily loads the Night Fury ambient rig from the bundled geometry and animation resources. */
public final class NightFuryAmbientAssets {
	private NightFuryAmbientAssets(){}
	private static final class Holder {private static final MountedAuthoredRig RIG=load();}
	public static MountedAuthoredRig rig(){return Holder.RIG;}
	private static MountedAuthoredRig load(){try(Reader geometry=resource("model/nightfury.geo.json");Reader animation=resource("animation/nightfury.animation.json")){return MountedAuthoredRig.read(geometry,animation,"animation.bda.nightfury.",NightFuryAmbientMotion.CLIPS);}catch(IOException failure){throw new IllegalStateException("Cannot load Night Fury ambient rig",failure);}}
	private static Reader resource(String path){InputStream input=NightFuryAmbientAssets.class.getResourceAsStream("/assets/bda/"+path);if(input==null)throw new IllegalStateException("Missing Night Fury ambient resource "+path);return new InputStreamReader(input,StandardCharsets.UTF_8);}
}
