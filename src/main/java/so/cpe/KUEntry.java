/*
 * A rule that only requires a key-usage pattern and never asks for an extra check. The pattern is
 * copied on construction and kept read-only.
 */
package so.cpe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import so.util.IOUtil;

public class KUEntry implements CPEEntry {
    private transient List<CPEEntry.KeyUsageDefine> keyUsage;

    public KUEntry(CPEEntry.KeyUsageDefine[] keyUsage) {
        // Cloned so that later writes to the caller's array don't change this rule.
        keyUsage = keyUsage.clone();
        this.keyUsage = Collections.unmodifiableList(Arrays.asList(keyUsage));
    }

    @Override
    public List<CPEEntry.KeyUsageDefine> getKeyUsages() {
        return keyUsage;
    }

    @Override
    public boolean needAdditionalCheck() {
        return false;
    }

    @Override
    public boolean additionalCheck(X509Certificate cert, CertPath certPath) {
        return true;
    }
    
    /**
     * Writes the length and then one byte per constant's ordinal, so reordering KeyUsageDefine
     * would change the meaning of stored data.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        IOUtil.writeLen(out, keyUsage.size());
        for (int i=0; i<keyUsage.size(); i++) {
            CPEEntry.KeyUsageDefine ku = keyUsage.get(i);
            out.write(ku.ordinal());
        }
    }

    /**
     * Maps each byte back through values(), relying on the same constant order writeObject used.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int len = IOUtil.readLen(in);
        CPEEntry.KeyUsageDefine[] def = new CPEEntry.KeyUsageDefine[len];
        CPEEntry.KeyUsageDefine[] values = CPEEntry.KeyUsageDefine.values();
        for (int i=0; i<len; i++) {
            def[i] = values[in.read()];
        }
        this.keyUsage = Collections.unmodifiableList(Arrays.asList(def));
    }
}
