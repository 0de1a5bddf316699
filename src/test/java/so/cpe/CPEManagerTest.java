/*
 * Checks CPEManager.canSignDocument against a policy saved to a temporary folder and named by the
 * so.cpe.container property. First it uses a path with no file, then the saved file. The saved
 * policy covers the root from 0 to 10 s and the intermediate CA from 20 to 30 s. The good signer
 * is expected to PASS and the bad one to FAIL inside those periods. Outside them, with a null or
 * mismatched path, or with the root checked on its own, the result is STANDARD.
 */
package so.cpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static so.cpe.CPEContainerTest.second;
import static so.cpe.CPEEntry.KeyUsageDefine.ASSERTED;
import static so.cpe.CPEEntry.KeyUsageDefine.NON_ASSERTED;
import static so.cpe.CPEEntry.KeyUsageDefine.STAR;
import static so.cpe.CPEManager.ResultType.FAIL;
import static so.cpe.CPEManager.ResultType.PASS;
import static so.cpe.CPEManager.ResultType.STANDARD;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CPEManagerTest {

    @Test
    void canSignDocumentChecksTheSignerAgainstTheSavedPolicy(@TempDir Path dir) throws Exception {
        List<X509Certificate> certs = CPEContainerTest.certificates();
        X509Certificate good = certs.get(0), bad = certs.get(1), inter = certs.get(2), root = certs.get(3);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        CertPath goodPath = cf.generateCertPath(Arrays.asList(good, inter, root));
        CertPath badPath = cf.generateCertPath(Arrays.asList(bad, inter, root));
        // One shared manager serves every call, so the later assertions rely on it picking up the
        // file set after the missing one.
        CPEManager manager = CPEManager.getInstance();

        // A policy file that can't be read gives no policy, and is read again on the next check.
        System.setProperty("so.cpe.container", dir.resolve("missing").toString());
        assertEquals(STANDARD, manager.canSignDocument(good, goodPath, second("5")));

        CPEContainer container = new CPEContainer();
        container.add(root, new KUEntry(new CPEEntry.KeyUsageDefine[]{ASSERTED, STAR, NON_ASSERTED}), second("0"), second("10"));
        // An empty usage array for the intermediate CA, covering 20 to 30 s.
        container.add(inter, new KUEntry(new CPEEntry.KeyUsageDefine[0]), second("20"), second("30"));
        container.freeze();
        Path policy = dir.resolve("policy.ser");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(policy.toFile()))) {
            out.writeObject(container);
        }
        System.setProperty("so.cpe.container", policy.toString());

        // At 5 s the root's entry applies: the good signer meets it and the bad signer does not.
        assertEquals(PASS, manager.canSignDocument(good, goodPath, second("5")));
        assertEquals(FAIL, manager.canSignDocument(bad, badPath, second("5")));
        // An entry with no usages asks for digitalSignature.
        assertEquals(PASS, manager.canSignDocument(good, goodPath, second("25")));
        assertEquals(FAIL, manager.canSignDocument(bad, badPath, second("25")));

        // 15 s lies after the root period's exclusive end at 10 s and before the intermediate's
        // start at 20 s, so no entry covers it.
        assertEquals(STANDARD, manager.canSignDocument(good, goodPath, second("15")));
        assertEquals(STANDARD, manager.canSignDocument(good, null, second("5")));
        // The good signer with the bad signer's path: the path does not begin with this signer,
        // and the expected result is STANDARD.
        assertEquals(STANDARD, manager.canSignDocument(good, badPath, second("5")));
        // The root checked as its own signer also expects STANDARD, even though its entry covers 5
        // s.
        assertEquals(STANDARD, manager.canSignDocument(root, cf.generateCertPath(Collections.singletonList(root)), second("5")));
    }
}
