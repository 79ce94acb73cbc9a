/*
 * Gives Apache HttpClient TLS sockets made by the platform's own SSLContext, with its default key
 * and trust managers, in place of those built by Apache's SSLSocketFactory. Host names are checked
 * with the browser-compatible verifier.
 */
package com.wiyun.game.support;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class PlatformSslSocketFactory extends SSLSocketFactory {
    private javax.net.ssl.SSLSocketFactory factory;
    
    public PlatformSslSocketFactory() throws KeyManagementException, KeyStoreException, 
            NoSuchAlgorithmException, UnrecoverableKeyException {
        super((KeyStore) null);
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults.
            sslcontext.init(null, null, null);
            factory = sslcontext.getSocketFactory();  
            setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);  
        } catch (Exception e) {
        }
    }
    
    @Override  
    public final Socket createSocket() throws IOException {
        return factory.createSocket();
    }  
      
    @Override  
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {  
        // Layers TLS over a socket that is already connected, as HttpClient does for a tunnel
        // through a proxy.
        return factory.createSocket(socket, host, port, autoClose);  
    }  
}
