// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    public PlatformChannel b;
}
