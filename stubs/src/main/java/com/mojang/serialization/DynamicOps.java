// Stand-in for the host (Mojang's DataFixerUpper): a data format that codecs read; here JSON alone.
package com.mojang.serialization;

public interface DynamicOps<T> {}
