// Stand-in for a library type that only the merged library code in this app names (never created here); only those members.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.MethodCall;

public class PlatformChannel {
    public MethodCall b;
}
