package so.cpe;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.SoftReference;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the saved policy that the system property so.cpe.container names. While a scope opened by
 * alloc() is open the container stays in memory; with none open it is held only through a soft
 * reference, so the file is read again only after the collector dropped it.
 */
class CPECache {
    static final String CONTAINER_PROPERTY = "so.cpe.container";

    private int scopes = 0;
    private CPEContainer container;
    private SoftReference<CPEContainer> softContainer = new SoftReference<>(null);

    synchronized void alloc() {
        scopes++;
    }

    synchronized void free() {
        // Only the last free of nested scopes drops the strong hold. The soft reference may still
        // keep the container.
        if (--scopes == 0) {
            container = null;
        }
    }

    /**
     * Returns null when no policy is set or its file can't be read.
     */
    CPEEntry find(X509Certificate cert, CertPath certPath, Date timestamp) {
        CPEContainer cpeContainer = getContainer();
        if (cpeContainer == null) {
            return null;
        }
        List<X509Certificate> certs = new ArrayList<>();
        for (Certificate c : certPath.getCertificates()) {
            // Every certificate in the path must be X.509, or this cast throws.
            certs.add((X509Certificate) c);
        }
        return cpeContainer.find(cert, certs, timestamp);
    }

    private synchronized CPEContainer getContainer() {
        if (container == null) {
            container = softContainer.get();
        }
        if (container == null) {
            // A failed read stores null, so the next call tries the file again instead of caching
            // the failure.
            container = read();
            softContainer = new SoftReference<>(container);
        }
        return container;
    }

    private static CPEContainer read() {
        // The property is looked up on every reload, so a new value takes effect only once no
        // container is held.
        String name = System.getProperty(CONTAINER_PROPERTY);
        if (name == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(name)))) {
            return (CPEContainer) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            Logger.getLogger(CPECache.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
