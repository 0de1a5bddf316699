/*
 * Keeps, for each X.509 certificate, a timeline of CPEEntry rules and finds the rules that apply
 * to a certificate chain at a given time. add splits half-open [start, end) intervals, null
 * meaning open, so they never overlap, and gives overlapped spans a CPEIntersept of both rules.
 * freeze locks the map and indexes its certificates in a Collection CertStore that find searches,
 * so find must follow freeze; readObject freezes by itself.
 */
package so.cpe;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.IOUtil;

public class CPEContainer implements Serializable {
    private static final DateIntervalComparator DATE_INTERVAL_COMPARATOR = new DateIntervalComparator();

    private transient CertStore store;
    private transient Map<X509Certificate, CertEntry> entries;
    /**
     * Set only by freeze; afterwards both add methods return without changes.
     */
    private transient boolean readonly = false;

    public CPEContainer() {
        this.entries = new HashMap<>();
    }

    public void add(List<X509Certificate> certs, CPEEntry entry, Date start, Date end) {
        if (readonly || certs == null || certs.isEmpty()) {
            return;
        }
        for (X509Certificate cert : certs) {
            CertEntry ce = entries.get(cert);
            if (ce == null) {
                ce = new CertEntry();
                entries.put(cert, ce);
            }
            ce.add(entry, start, end);
        }
    }

    public void add(X509Certificate cert, CPEEntry entry, Date start, Date end) {
        if (readonly || cert == null) {
            return;
        }
        CertEntry ce = entries.get(cert);
        if (ce == null) {
            ce = new CertEntry();
            entries.put(cert, ce);
        }
        ce.add(entry, start, end);
    }

    /**
     * Errors creating the CertStore are only logged, leaving store unset while the map is already
     * locked.
     */
    public final void freeze() {
        try {
            this.readonly = true;
            entries = Collections.unmodifiableMap(entries);
            List<X509Certificate> certList = new ArrayList<>(entries.keySet());
            this.store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.getLogger(CPEContainer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(CPEContainer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Layout: certificate count, then per certificate its DER bytes followed by its CertEntry
     * records; readObject reads them back in the same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        IOUtil.writeLen(out, entries.size());
        for (Map.Entry<X509Certificate, CertEntry> entry : entries.entrySet()) {
            X509Certificate cert = entry.getKey();
            try {
                byte[] encoded = cert.getEncoded();
                IOUtil.writeBytes(out, encoded);
                entry.getValue().write(out);
            } catch (CertificateEncodingException ex) {
                Logger.getLogger(CPEContainer.class.getName()).log(Level.SEVERE, null, ex);
                throw new IOException(ex);
            }
        }
    }

    /**
     * Ends with freeze, so a deserialized container is read-only and has the store find needs.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int len = IOUtil.readLen(in);
        this.entries = new HashMap<>();
        CertificateFactory cf = null;
        for (int i = 0; i < len; i++) {
            byte[] encoded = IOUtil.readBytes(in);
            try {
                if (cf == null) {
                    cf = CertificateFactory.getInstance("X509");
                }
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded));
                CertEntry certEntry = CertEntry.read(in);
                entries.put(cert, certEntry);
            } catch (CertificateException ex) {
                throw new IOException(ex);
            }
        }
        freeze();
    }

    /**
     * Looks in the store for a certificate whose subject is cert's issuer (issuer true) or cert's
     * own subject (issuer false). Issuer candidates must verify cert's signature and subject
     * candidates must hold cert's public key; the first such candidate wins. Store errors are
     * logged and give null. The caller's selector is reused, with its subject overwritten on each
     * call.
     */
    private X509Certificate findCert(X509Certificate cert, X509CertSelector selector, boolean issuer) {
        try {
            if (issuer) {
                selector.setSubject(cert.getIssuerX500Principal());
            } else {
                selector.setSubject(cert.getSubjectX500Principal());
            }
            Collection<? extends Certificate> certificates;
            synchronized (this) {
                certificates = store.getCertificates(selector);
            }
            if (issuer) {
                for (Certificate c : certificates) {
                    try {
                        cert.verify(c.getPublicKey());
                        return (X509Certificate) c;
                    } catch (Exception ex) {
                        // not signed by this candidate, try the next one
                    }
                }
            } else {
                for (Certificate c : certificates) {
                    if (c.getPublicKey().equals(cert.getPublicKey())) {
                        return (X509Certificate) c;
                    }
                }
            }
        } catch (CertStoreException ex) {
            Logger.getLogger(CPEContainer.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Removes and returns the first list certificate whose subject DN equals cert's issuer DN, or
     * null if there is none. Because each list element can be taken only once, the upward walk in
     * find cannot loop.
     */
    private X509Certificate getIssuer(List<X509Certificate> certs, X509Certificate cert) {
        for (Iterator<X509Certificate> it = certs.iterator(); it.hasNext();) {
            X509Certificate c = it.next();
            if (c.getSubjectDN().equals(cert.getIssuerDN())) {
                it.remove();
                return c;
            }
        }
        return null;
    }

    /**
     * Matches cert against the stored certificates by subject and key, and each of its issuers by
     * signature, then asks each match's CertEntry for the rule valid at timestamp. Returns null
     * when no certificate matches or none has a rule at that time; a single rule is returned as
     * is, and several are combined so that all must hold.
     */
    CPEEntry find(X509Certificate cert, final List<X509Certificate> certs, Date timestamp) {
        List<X509Certificate> certChain = null;
        X509CertSelector selector = new X509CertSelector();
        X509Certificate c = findCert(cert, selector, false);
        if (c != null) {
            certChain = new ArrayList<>();
            certChain.add(c);
        }
        List<X509Certificate> certList = new ArrayList<>(certs);
        // Each step looks for a stored issuer of cert, then moves up to cert's issuer taken from
        // the list. The walk stops at a self-signed certificate or when the list has no issuer, so
        // a root is matched only as the issuer of the certificate below it.
        for (; cert != null && !CPEManager.isSelfSigned(cert); cert = getIssuer(certList, cert)) {
            c = findCert(cert, selector, true);
            if (c != null) {
                if (certChain == null) {
                    certChain = new ArrayList<>();
                }
                certChain.add(c);
            }
        }
        if (certChain == null) {
            return null;
        }
        CPEEntry cpeEntry = null;
        // Example: rules A, B and C found in that order give CPEIntersept(CPEIntersept(A, B), C).
        for (X509Certificate x509Certificate : certChain) {
            CertEntry ce = entries.get(x509Certificate);
            if (ce != null) {
                CPEEntry cpee = ce.getEntry(timestamp);
                if (cpee != null) {
                    if (cpeEntry == null) {
                        cpeEntry = cpee;
                    } else {
                        cpeEntry = new CPEIntersept(cpeEntry);
                        ((CPEIntersept) cpeEntry).add(cpee);
                    }
                }
            }
        }
        return cpeEntry;
    }

    /**
     * Rules of one certificate, keyed by disjoint half-open intervals; add keeps them disjoint, so
     * a point lookup matches at most one key.
     */
    private static class CertEntry {
        private final NavigableMap<DateInterval, CPEEntry> cpeEntries = new TreeMap<>(DATE_INTERVAL_COMPARATOR);

        /**
         * Reuses the per-thread probe interval so a lookup allocates nothing; the comparator treats
         * the probe as a point and returns the interval that contains it.
         */
        private CPEEntry getEntry(Date timestamp) {
            DateInterval di = tlDate.get();
            di.start = timestamp;
            // Example: with keys [10, 20) and [20, open), a probe at 20 compares greater than the
            // first key, since 20 is not below its end, and equal to the second, whose rule is
            // returned; a probe at 5 matches nothing and gives null.
            return cpeEntries.get(di);
        }

        /**
         * Adds entry over [start, end), ignoring empty or inverted ranges. Parts of existing
         * intervals outside the range keep their rule, overlapped parts get a CPEIntersept of the
         * old rule and entry, and uncovered parts get entry alone. Example: with [10, 30) mapped
         * to A, adding B over [20, 40) leaves [10, 20) to A, [20, 30) to A and B, and [30, 40) to
         * B.
         */
        void add(CPEEntry entry, Date start, Date end) {
            if (start != null && end != null && start.compareTo(end) >= 0) {
                return;
            }
            NavigableMap<DateInterval, CPEEntry> tailMap;

            if (start != null) {
                DateInterval di = tlDate.get();
                di.start = start;
                tailMap = cpeEntries.tailMap(di, true);
            } else {
                tailMap = cpeEntries;
            }
            if (!tailMap.isEmpty() && end != null) {
                if (start != null) {
                    // Copied because the tail view is bounded by the probe object itself, and
                    // resetting the probe to end below would move that bound.
                    NavigableMap<DateInterval, CPEEntry> tmp = new TreeMap<>(DATE_INTERVAL_COMPARATOR);
                    tmp.putAll(tailMap);
                    tailMap = tmp;
                }
                DateInterval di = tlDate.get();
                di.start = end;
                // The probe equals any interval that contains end or starts exactly at end, so
                // such an interval stays a candidate; the sweep below puts its span back with its
                // own rule.
                tailMap = tailMap.headMap(di, true);
            }
            if (tailMap.isEmpty()) {
                DateInterval di = new DateInterval(start, end);
                cpeEntries.put(di, entry);
            } else {
                NavigableMap<DateInterval, CPEEntry> tmp = new TreeMap<>(DATE_INTERVAL_COMPARATOR);
                tmp.putAll(tailMap);
                cpeEntries.keySet().removeAll(tmp.keySet());
                Iterator<Map.Entry<DateInterval, CPEEntry>> it = tmp.entrySet().iterator();
                assert it.hasNext();
                Map.Entry<DateInterval, CPEEntry> c = it.next();
                Date sdate = c.getKey().start;
                // A first candidate that begins before start, or has an open start, gives back its
                // leading part up to start with its old rule.
                if (sdate != null && start != null && start.compareTo(sdate) > 0
                        || sdate == null && start != null) {
                    DateInterval di = new DateInterval(sdate, start);
                    cpeEntries.put(di, c.getValue());
                }
                sdate = start;
                // flags[0] means end has been reached; flags[1] means the candidates are used up;
                // flags[2] means the sweep position lies inside c rather than in the gap before
                // it, and it starts true when c begins at or before start.
                boolean[] flags = new boolean[]{false, false, c.getKey().start == null || start != null && start.compareTo(c.getKey().start) >= 0};
                // Each step runs to the next boundary, which is c's end when inside c and c's
                // start otherwise, or to end if that comes first.
                while (!flags[0] && !flags[1]) {
                    Date edate = flags[2] ? c.getKey().end : c.getKey().start;
                    if (edate != null && (end == null || edate.compareTo(end) < 0)) {
                        c = add(sdate, edate, entry, flags, c, it, true);
                        sdate = edate;
                    } else if (end != null && (edate == null || end.compareTo(edate) < 0)) {
                        c = add(sdate, end, entry, flags, c, it, false);
                        sdate = end;
                        flags[0] = true;
                    } else {
                        c = add(sdate, edate, entry, flags, c, it, true);
                        sdate = end;
                        flags[0] = true;
                    }
                }
                if (!flags[0]) {
                    DateInterval di = new DateInterval(sdate, end);
                    cpeEntries.put(di, entry);
                    sdate = end;
                }
                // c is non-null only after end was reached; the part of c from end onward, or all
                // of c when end came before it, gets its old rule back.
                if (c != null) {
                    if (flags[2]) {
                        DateInterval di = new DateInterval(sdate, c.getKey().end);
                        cpeEntries.put(di, c.getValue());
                    } else {
                        cpeEntries.put(c.getKey(), c.getValue());
                    }
                }
                while (it.hasNext()) {
                    c = it.next();
                    cpeEntries.put(c.getKey(), c.getValue());
                }
            }
        }

        /**
         * One sweep step: stores [sdate, edate) with a CPEIntersept of c's rule and entry when
         * inside c, or with entry alone in a gap. With consumeIt the boundary is crossed: leaving
         * c moves to the next candidate, or sets flags[1] and returns null when none is left,
         * while entering c sets flags[2]. A zero-width span, as between adjacent intervals, is not
         * stored, but its boundary is still crossed.
         */
        private Map.Entry<DateInterval, CPEEntry> add(Date sdate, Date edate, CPEEntry entry, boolean[] flags, Map.Entry<DateInterval, CPEEntry> c, Iterator<Map.Entry<DateInterval, CPEEntry>> it, boolean consumeIt) {
            if (sdate == null || edate == null || sdate.compareTo(edate) < 0) {
                DateInterval di = new DateInterval(sdate, edate);
                CPEEntry e;
                if (flags[2]) {
                    e = new CPEIntersept(c.getValue(), entry);
                    if (consumeIt) {
                        flags[2] = false;
                        if (it.hasNext()) {
                            c = it.next();
                        } else {
                            c = null;
                            flags[1] = true;
                        }
                    }
                } else {
                    e = entry;
                    if (consumeIt) {
                        flags[2] = true;
                    }
                }
                cpeEntries.put(di, e);
            } else {
                if (consumeIt) {
                    if (!flags[2]) {
                        flags[2] = true;
                    } else {
                        flags[2] = false;
                        if (it.hasNext()) {
                            c = it.next();
                        } else {
                            c = null;
                            flags[1] = true;
                        }
                    }
                }
            }
            return c;
        }

        /**
         * Per interval: a kind byte with bit 1 set when start is open and bit 2 set when end is
         * open, then the present dates, then the rule object; 0xff, which lies outside kinds 0 to
         * 3, ends the list. Example: [open, 20) is written as kind 1 followed by one date.
         */
        private void write(ObjectOutputStream out) throws IOException {
            for (Map.Entry<DateInterval, CPEEntry> entry : cpeEntries.entrySet()) {
                DateInterval di = entry.getKey();
                int kind = (di.start == null ? 1 : 0) | (di.end == null ? 2 : 0);
                out.write(kind);
                if (di.start != null) {
                    IOUtil.writeDatetime(out, di.start);
                }
                if (di.end != null) {
                    IOUtil.writeDatetime(out, di.end);
                }
                out.writeObject(entry.getValue());
            }
            out.write(0xff);
        }

        /**
         * Keys go straight into the map without add's splitting, so the stream must hold the
         * disjoint intervals that write produced; reaching the end of the stream before 0xff
         * raises EOFException.
         */
        private static CertEntry read(ObjectInputStream in) throws IOException, ClassNotFoundException {
            CertEntry ce = new CertEntry();
            int kind = in.read();
            while (kind != 0xff) {
                if (kind == -1) {
                    throw new EOFException();
                }
                DateInterval di = new DateInterval(null, null);
                if ((kind & 1) == 0) {
                    di.start = IOUtil.readDatetime(in);
                }
                if ((kind & 2) == 0) {
                    di.end = IOUtil.readDatetime(in);
                }
                CPEEntry entry = (CPEEntry) in.readObject();
                ce.cpeEntries.put(di, entry);
                kind = in.read();
            }
            return ce;
        }
    }

    private static class DateInterval {
        private Date start;
        private Date end;

        public DateInterval(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }
    /**
     * The shared per-thread probe is recognized by identity in DateIntervalComparator, and callers
     * must set start before they use it.
     */
    final static ThreadLocal<DateInterval> tlDate = new ThreadLocal<DateInterval>() {
        @Override
        protected DateInterval initialValue() {
            return new DateInterval(null, null);
        }
    };

    /**
     * Ordinary intervals are ordered by start. An open-start interval comes before one that begins
     * at or after its end and equals it otherwise, two open-start intervals are equal, and a fully
     * open interval equals everything. Against the thread's probe, equal means the interval
     * contains the probe's point: a probe at 15 gives 0 against [10, 20) and -1 against [20, 30).
     */
    private static class DateIntervalComparator implements Comparator<DateInterval> {
        @Override
        public int compare(DateInterval o1, DateInterval o2) {
            if (o1 == o2) {
                return 0;
            }
            if (o1 == tlDate.get()) {
                if (o2.start == null && o2.end == null) {
                    return 0;
                }
                if (o2.start == null) {
                    if (o1.start.compareTo(o2.end) >= 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
                int cmp1 = o1.start.compareTo(o2.start);
                if (cmp1 < 0) {
                    return -1;
                } else if (cmp1 == 0) {
                    return 0;
                } else if (o2.end == null || o1.start.compareTo(o2.end) < 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
            if (o2 == tlDate.get()) {
                int cmp = compare(o2, o1);
                return cmp < 0 ? 1 : cmp == 0 ? 0 : -1;
            }
            if ((o1.start == null && o2.start == null) || (o1.start == null && o1.end == null) || (o2.start == null && o2.end == null)) {
                return 0;
            }
            if (o1.start == null) {
                if (o1.end.compareTo(o2.start) <= 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
            if (o2.start == null) {
                if (o2.end.compareTo(o1.start) <= 0) {
                    return 1;
                } else {
                    return 0;
                }
            }
            int cmp = o1.start.compareTo(o2.start);
            return cmp < 0 ? -1 : cmp == 0 ? 0 : 1;
        }
    }
}
