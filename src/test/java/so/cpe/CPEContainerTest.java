/*
 * Tests CPEContainer's time-bounded entries against a certificate chain loaded from the /chain.pem
 * resource. One test checks that the periods covering a moment are all found, in the order they
 * were added. Another checks that a serialized container loads frozen and gives the same key
 * usages. A third checks how find joins a signer's entry with its issuer's entry up the path.
 */
package so.cpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static so.cpe.CPEEntry.KeyUsageDefine.ASSERTED;
import static so.cpe.CPEEntry.KeyUsageDefine.NON_ASSERTED;
import static so.cpe.CPEEntry.KeyUsageDefine.STAR;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test runs on its own thread and fails if it takes more than 20 seconds.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CPEContainerTest {
    /**
     * The entries made by named() append their names here when checked, and assertCovered clears
     * it before reading each result.
     */
    private static final StringBuilder checked = new StringBuilder();

    /**
     * The good signer (digitalSignature and nonRepudiation), the bad signer (keyEncipherment),
     * both issued by the intermediate CA, which the root CA issued; made with keytool.
     */
    static List<X509Certificate> certificates() throws Exception {
        // The tests rely on the file order: index 0 is the good signer, 1 the bad signer, 2 the
        // intermediate CA and 3 the root.
        List<X509Certificate> certs = new ArrayList<>();
        try (InputStream in = CPEContainerTest.class.getResourceAsStream("/chain.pem")) {
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                certs.add((X509Certificate) c);
            }
        }
        return certs;
    }

    static Date second(String s) {
        // Turns seconds into a Date, for example "5" into 5000 ms, and "-" into null, which the
        // tests use as an open bound.
        return s.equals("-") ? null : new Date(Long.parseLong(s) * 1000);
    }

    /** An entry that writes its name when checked, so the entries found are read back in order. */
    private static CPEEntry named(final String name) {
        // Its key usages are null, and its check always passes after recording its name. The
        // assertions therefore see only which entries the found entry's additionalCheck reaches,
        // and in what order.
        return new CPEEntry() {
            @Override
            public List<KeyUsageDefine> getKeyUsages() {
                return null;
            }

            @Override
            public boolean needAdditionalCheck() {
                return true;
            }

            @Override
            public boolean additionalCheck(X509Certificate cert, CertPath certPath) {
                checked.append(name);
                return true;
            }
        };
    }

    /**
     * Adds each period "name start end" in order, "-" for an open end, and checks that find gives
     * at each second the names of the periods that cover it, in the order added.
     */
    private static void assertCovered(String... periods) throws Exception {
        // The root serves as both the certificate and the one-element path, so only the entries
        // added for the root can match.
        X509Certificate root = certificates().get(3);
        CPEContainer container = new CPEContainer();
        String[] names = new String[periods.length];
        Date[][] bounds = new Date[periods.length][];
        for (int i = 0; i < periods.length; i++) {
            String[] p = periods[i].split(" ");
            names[i] = p[0];
            bounds[i] = new Date[]{second(p[1]), second(p[2])};
            container.add(root, named(names[i]), bounds[i][0], bounds[i][1]);
        }
        container.freeze();
        // The probe runs from -2 s to 32 s, past every bound the cases use (0 to 30 s), so moments
        // before the first start and after the last end are checked too.
        for (long t = -2; t <= 32; t++) {
            Date at = new Date(t * 1000);
            StringBuilder expected = new StringBuilder();
            for (int i = 0; i < periods.length; i++) {
                // A period covers a moment from its start, inclusive, up to its end, exclusive,
                // and a null bound leaves that side open. With "A 0 5" and "B 5 10", t = 5 expects
                // "B" alone.
                if ((bounds[i][0] == null || !at.before(bounds[i][0])) && (bounds[i][1] == null || at.before(bounds[i][1]))) {
                    expected.append(names[i]);
                }
            }
            CPEEntry found = container.find(root, Collections.singletonList(root), at);
            // The buffer is cleared after find, so only the names appended by the additionalCheck
            // call below are compared.
            checked.setLength(0);
            // When no period covers t, the expected string is empty, which matches the cleared
            // buffer.
            if (found != null) {
                found.additionalCheck(root, null);
            }
            assertEquals(expected.toString(), checked.toString(), Arrays.toString(periods) + " at " + t);
        }
    }

    @Test
    void overlappingPeriodsCombineInTheOrderAdded() throws Exception {
        assertCovered("A 1 10", "B 5 15");
        assertCovered("A 1 10", "C 20 30", "B 5 25");
        assertCovered("A 1 10", "B 5 15", "C 3 8");
        // Four back-to-back periods plus E spanning 7 to 17: at t = 10 the expected result is
        // "CE", since B ends as C starts.
        assertCovered("A 0 5", "B 5 10", "C 10 15", "D 15 20", "E 7 17");
        assertCovered("A 1 10", "B 0 20");
        // B has no bounds at all, so it is expected at every second, after A wherever A also
        // covers.
        assertCovered("A 5 15", "B - -");
        assertCovered("A 3 -", "B 6 -");
        assertCovered("A - 10", "B - 5", "C 8 -");
        // These are added out of time order. "D 3 3" has equal bounds, so t ≥ 3 and t < 3 never
        // both hold and D never appears.
        assertCovered("B 5 10", "A 1 5", "C 10 15", "D 3 3");
    }

    @Test
    void savedContainerLoadsFrozenWithTheSameEntries() throws Exception {
        List<X509Certificate> certs = certificates();
        CPEContainer container = new CPEContainer();
        // The list form adds the same entry for both the intermediate CA and the root, covering 0
        // to 10 s.
        container.add(certs.subList(2, 4), new KUEntry(new CPEEntry.KeyUsageDefine[]{ASSERTED, STAR}), second("0"), second("10"));
        container.add(certs.get(0), new KUEntry(new CPEEntry.KeyUsageDefine[]{NON_ASSERTED}), second("5"), null);
        container.add(certs.get(3), new KUEntry(new CPEEntry.KeyUsageDefine[]{STAR, ASSERTED, NON_ASSERTED}), null, second("3"));
        container.freeze();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(container);
        }
        CPEContainer loaded;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            loaded = (CPEContainer) in.readObject();
        }
        // A loaded container is frozen, so this entry is not taken.
        loaded.add(certs.get(1), new KUEntry(new CPEEntry.KeyUsageDefine[]{ASSERTED}), null, null);
        // Every certificate is probed at each second from -1 to 11, which straddles the bounds at
        // 0, 3, 5 and 10 s.
        for (X509Certificate cert : certs) {
            for (long t = -1; t <= 11; t++) {
                CPEEntry before = container.find(cert, certs, new Date(t * 1000));
                CPEEntry after = loaded.find(cert, certs, new Date(t * 1000));
                assertEquals(before == null ? null : before.getKeyUsages(), after == null ? null : after.getKeyUsages(),
                        cert.getSubjectX500Principal() + " at " + t);
            }
        }
    }

    @Test
    void findJoinsTheSignerAndEachIssuerUpThePath() throws Exception {
        List<X509Certificate> certs = certificates();
        CPEContainer container = new CPEContainer();
        container.add(certs.get(0), new KUEntry(new CPEEntry.KeyUsageDefine[]{STAR, STAR, NON_ASSERTED}), null, null);
        container.add(certs.get(3), new KUEntry(new CPEEntry.KeyUsageDefine[]{ASSERTED, NON_ASSERTED, ASSERTED, ASSERTED}), null, null);
        container.freeze();
        // The expected list keeps the signer's length of three and its explicit NON_ASSERTED at
        // position 2. Its two STAR positions are filled from the root's entry, giving ASSERTED and
        // NON_ASSERTED, and the root's fourth value is dropped.
        assertEquals(Arrays.asList(ASSERTED, NON_ASSERTED, ASSERTED), container.find(certs.get(0), certs, new Date()).getKeyUsages());
    }
}
