/*
 * Socket hook that claims no socket and, when asked, supplies a default adapter.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

public final class SocketPlatformHook implements SocketHook {
    @Override
    public final boolean matchesSocket(SSLSocket socket) {
        boolean enabled = Flags.enabled;
        // Matching returns false for every socket.
        return false;
    }

    @Override
    public final SocketAdapter newAdapter(SSLSocket socket) {
        return new DefaultSocketAdapter();
    }
}
