/*
 * Turns a Map into one of four MsgApi result types through the Transform interface, with kind
 * choosing the fromMap factory: 0 chat history, 1 chat list, 2 follow list, and any other value
 * the platform feed.
 */
package com.melneto.mstojs2.net;

import java.util.Map;

import unnamed.Transform;

public final class MsgApiFunction implements Transform {
    public final int kind;

    public MsgApiFunction(int n) {
        this.kind = n;
    }

    @Override
    public final Object invoke(Object object) {
        int n = this.kind;
        // A non-Map argument throws ClassCastException here, so no factory is reached.
        object = (Map)object;
        switch (n) {
            case 0: {
                return MsgApi$chatHistory$2.fromMap((Map)object);
            }
            case 1: {
                return MsgApi$chatList$2.fromMap((Map)object);
            }
            case 2: {
                return MsgApi$followList$2.fromMap((Map)object);
            }
        }
        return MsgApi$platformFeed$2.fromMap((Map)object);
    }
}
