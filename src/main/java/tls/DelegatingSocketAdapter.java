/*
 * Wraps a factory so that socket matching always goes to the factory, while protocol queries and
 * TLS extension setup go to a delegate adapter. The delegate is built from the first socket the
 * factory accepts and is reused after that. Until that happens, getSelectedProtocol returns null
 * and configureTlsExtensions does nothing. isSupported reports true even before any delegate
 * exists.
 */
package tls;

import java.util.List;

import javax.net.ssl.SSLSocket;

import runtime.Intrinsics;

public final class DelegatingSocketAdapter implements SocketAdapter {
    /**
     * Stays null until a matching socket arrives, and is never cleared or replaced after it is
     * set.
     */
    private SocketAdapter delegate;
    private final AdapterFactory socketAdapterFactory;

    public interface AdapterFactory {
        SocketAdapter createAdapter(SSLSocket socket);

        boolean matchesSocket(SSLSocket socket);
    }

    public DelegatingSocketAdapter(AdapterFactory socketAdapterFactory) {
        Intrinsics.checkNotNullParameter(socketAdapterFactory, "socketAdapterFactory");
        this.socketAdapterFactory = socketAdapterFactory;
    }

    // Creates the delegate lazily, once the factory accepts a socket.
    private final synchronized SocketAdapter getDelegate(SSLSocket socket) {
        // Once the delegate is set, the factory is no longer consulted here, so a later socket the
        // factory would reject still reaches the first delegate. The method is synchronized so
        // that two threads cannot each create a delegate.
        if (this.delegate == null && this.socketAdapterFactory.matchesSocket(socket)) {
            this.delegate = this.socketAdapterFactory.createAdapter(socket);
        }
        return this.delegate;
    }

    @Override // tls.SocketAdapter
    public boolean matchesSocket(SSLSocket sslSocket) {
        Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
        // Asks the factory on every call, even after a delegate exists.
        return this.socketAdapterFactory.matchesSocket(sslSocket);
    }

    @Override // tls.SocketAdapter
    public String getSelectedProtocol(SSLSocket sslSocket) {
        Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
        SocketAdapter delegate = getDelegate(sslSocket);
        if (delegate != null) {
            return delegate.getSelectedProtocol(sslSocket);
        }
        // A null result means no socket has yet been accepted, not that no protocol was
        // negotiated.
        return null;
    }

    @Override // tls.SocketAdapter
    public boolean isSupported() {
        // Returns true unconditionally, because matching is left to the factory.
        return true;
    }

    @Override // tls.SocketAdapter
    public void configureTlsExtensions(SSLSocket sslSocket, String name, List protocols) {
        Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
        Intrinsics.checkNotNullParameter(protocols, "protocols");
        SocketAdapter delegate = getDelegate(sslSocket);
        // Without a delegate, the extensions are silently skipped.
        if (delegate != null) {
            delegate.configureTlsExtensions(sslSocket, name, protocols);
        }
    }
}
