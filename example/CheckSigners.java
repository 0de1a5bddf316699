/*
 * Writes a one-entry policy for the CA in the folder given as the first argument, then prints how
 * each of two signers fares under it. The program reads ca.pem and builds a frozen container whose
 * entry, tied to that CA, has two ASSERTED key-usage positions for 2026. It serializes the
 * container to policy.ser and points the so.cpe.container property at that file. For good.pem and
 * bad.pem it then builds a signer-then-CA path and prints CPEManager's canSignDocument result on a
 * day inside that year and on a day after it.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Date;

import so.cpe.CPEContainer;
import so.cpe.CPEEntry.KeyUsageDefine;
import so.cpe.CPEManager;
import so.cpe.KUEntry;

/**
 * Saves a policy that asks the signers of the CA in the given folder for digitalSignature and
 * nonRepudiation during 2026, then checks each signer inside and outside that year.
 */
public class CheckSigners {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate ca = read(cf, new File(dir, "ca.pem"));

        CPEContainer container = new CPEContainer();
        container.add(ca, new KUEntry(new KeyUsageDefine[]{KeyUsageDefine.ASSERTED, KeyUsageDefine.ASSERTED}),
                date("2026-01-01"), date("2027-01-01"));
        container.freeze();
        File policy = new File(dir, "policy.ser");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(policy))) {
            out.writeObject(container);
        }
        // The property is set only after the file is written and closed, so whatever reads the
        // named file finds the whole policy.
        System.setProperty("so.cpe.container", policy.getPath());

        for (String name : new String[]{"good", "bad"}) {
            X509Certificate signer = read(cf, new File(dir, name + ".pem"));
            CertPath path = cf.generateCertPath(Arrays.asList(signer, ca));
            // The first day falls inside the period from 2026-01-01 to 2027-01-01; the second
            // falls after its end.
            for (String day : new String[]{"2026-06-01", "2028-06-01"}) {
                System.out.println(name + " signer on " + day + ": "
                        + CPEManager.getInstance().canSignDocument(signer, path, date(day)));
            }
        }
    }

    private static X509Certificate read(CertificateFactory cf, File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return (X509Certificate) cf.generateCertificate(in);
        }
    }

    /**
     * Midnight UTC, so the policy bounds and the days checked do not shift with the default time
     * zone.
     */
    private static Date date(String day) {
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toInstant());
    }
}
