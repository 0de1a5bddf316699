/*
 * Combines several CPEEntry rules into one that demands all of them; nesting works because it is
 * itself a CPEEntry.
 */
package so.cpe;

import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CPEIntersept implements CPEEntry {
    private final List<CPEEntry> entries = new ArrayList<>();

    /*package private*/CPEIntersept() {
    }

    CPEIntersept(CPEEntry entry) {
        entries.add(entry);
    }

    CPEIntersept(CPEEntry entry, CPEEntry entry1) {
        entries.add(entry);
        entries.add(entry1);
    }

    /*package private*/void add(CPEEntry entry) {
        entries.add(entry);
    }

    @Override
    public List<CPEEntry.KeyUsageDefine> getKeyUsages() {
        List<CPEEntry.KeyUsageDefine> rval = new ArrayList<>();
        for (CPEEntry cpee : entries) {
            List<CPEEntry.KeyUsageDefine> v = cpee.getKeyUsages();
            if (v == null || v.isEmpty()) {
                continue;
            }
            if (rval.isEmpty()) {
                // first defined key usages are taken as the starting point
                rval.addAll(v);
                continue;
            }
            int min = Math.min(rval.size(), v.size());
            for (int i = 0; i<min; i++) {
                CPEEntry.KeyUsageDefine ku1 = rval.get(i);
                CPEEntry.KeyUsageDefine ku2 = v.get(i);
                if (ku2.ordinal() < ku1.ordinal()) {
                    rval.set(i, ku2);
                }
            }
        }
        return rval;
    }

    @Override
    public boolean needAdditionalCheck() {
        for (CPEEntry cpee : entries) {
            if (cpee.needAdditionalCheck()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean additionalCheck(X509Certificate cert, CertPath certPath) {
        // Only rules that ask for the extra check run it, and the first failure returns false.
        for (CPEEntry cpee : entries) {
            if (cpee.needAdditionalCheck() && !cpee.additionalCheck(cert, certPath)) {
                return false;
            }
        }
        return true;
    }
}
