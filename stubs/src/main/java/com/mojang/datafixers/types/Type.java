// Stand-in for DataFixerUpper's Type: only named as the (always null) data-fixer type of a block entity type.
package com.mojang.datafixers.types;

public interface Type<A> {
}
