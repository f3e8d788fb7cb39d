// Stand-in for authlib's GameProfile: the members this mod calls, with plain behaviour.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID getId, String getName) { }
