/*
 * A certificate rule: a required key-usage pattern per bit position, plus an optional extra check
 * of certificate and path.
 */
package so.cpe;

import java.io.Serializable;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.List;

public interface CPEEntry extends Serializable {
    public enum KeyUsageDefine {

        ASSERTED, NON_ASSERTED, STAR;
    }
    public List<CPEEntry.KeyUsageDefine> getKeyUsages();
    public boolean needAdditionalCheck();
    public boolean additionalCheck(X509Certificate cert, CertPath certPath);
}
