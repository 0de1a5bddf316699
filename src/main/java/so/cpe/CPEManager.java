/*
 * Decides whether a signing certificate inside a path may sign at a given time. It returns
 * STANDARD when no registered rule applies, and otherwise PASS or FAIL from the rule's key-usage
 * pattern and extra check. The single instance is reached through getInstance, and each rule
 * lookup is bracketed by alloc and free on its cache.
 */
package so.cpe;

import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class CPEManager {

    private static final CPEManager instance = new CPEManager();
    private CPECache cache = new CPECache();

    private CPEManager() {
    }

    /**
     * Compares issuer and subject names only; the signature is not checked.
     */
    static boolean isSelfSigned(X509Certificate cert) {
        Principal issuerDN = cert.getIssuerDN();
        Principal subjectDN = cert.getSubjectDN();
        return issuerDN.equals(subjectDN);
    }

    /**
     * Returns STANDARD for a missing path, a certificate outside the path or a self-signed
     * certificate, before any rule is looked up.
     */
    public ResultType canSignDocument(X509Certificate cert, CertPath certPath, Date timestamp) {
        if (certPath == null) {
            return ResultType.STANDARD;
        }
        if (!contains(certPath, cert)) {
            return ResultType.STANDARD;
        }
        if (isSelfSigned(cert)) {
            return ResultType.STANDARD;
        }
        /*
         * Find any entry to CPE
         */
        CPEEntry entry = findEntry(cert, certPath, timestamp);
        if (entry == null) {
            //not found any entry
            return ResultType.STANDARD;
        }
        Set<String> critSet = cert.getCriticalExtensionOIDs();
        if (critSet != null && !critSet.isEmpty()
                && critSet.contains("2.5.29.15")) {
            /*
             * Perform Key Usage Verification
             */
            boolean[] keyUsageInfo = cert.getKeyUsage();
            List<CPEEntry.KeyUsageDefine> targetKeyUsages = entry.getKeyUsages();
            if (targetKeyUsages != null && !targetKeyUsages.isEmpty()) {
                /*
                 * The entry defines some key usages
                 */
                if (targetKeyUsages.size() <= keyUsageInfo.length) {
                    for (int i=0; i<targetKeyUsages.size(); i++) {
                        CPEEntry.KeyUsageDefine spec = targetKeyUsages.get(i);
                        if (spec == null || spec == CPEEntry.KeyUsageDefine.STAR) {
                            //skip any
                        } else if ((spec == CPEEntry.KeyUsageDefine.ASSERTED) != keyUsageInfo[i]) {
                            return ResultType.FAIL;
                        }
                    }
                } else {
                    for (int i = 0; i<targetKeyUsages.size(); i++) {
                        CPEEntry.KeyUsageDefine spec = targetKeyUsages.get(i);
                        if (spec == null || spec == CPEEntry.KeyUsageDefine.STAR) {
                            //skip any
                            continue;
                        }
                        if (i < keyUsageInfo.length) {
                            if ((spec == CPEEntry.KeyUsageDefine.ASSERTED) != keyUsageInfo[i]) {
                                return ResultType.FAIL;
                            }
                        } else if (spec == CPEEntry.KeyUsageDefine.NON_ASSERTED) {
                            return ResultType.FAIL;
                        }
                    }
                }
            } else {
                /*
                 * No key usages defined by the entry: require digitalSignature.
                 */
                if (keyUsageInfo != null && keyUsageInfo[0] == false) {
                    return ResultType.FAIL;
                }
            }
        }
        // Runs only after key usage has passed or was not checked, so a key-usage failure is
        // returned first.
        if (entry.needAdditionalCheck()) {
            if (!entry.additionalCheck(cert, certPath)) {
                return ResultType.FAIL;
            }
        }
        return ResultType.PASS;
    }

    public static CPEManager getInstance() {
        return instance;
    }

    private boolean contains(CertPath certPath, X509Certificate cert) {
        // Membership uses Certificate equality, which compares the encoded forms.
        List<? extends Certificate> certs = certPath.getCertificates();
        return certs.contains(cert);
    }

    /**
     * free sits in finally, so it follows alloc even when find throws.
     */
    private CPEEntry findEntry(X509Certificate cert, CertPath certPath, Date timestamp) {
        cache.alloc();
        try {
            return cache.find(cert, certPath, timestamp);
        } finally {
            cache.free();
        }
    }

    public enum ResultType {

        STANDARD,
        PASS,
        FAIL;
    }

}
