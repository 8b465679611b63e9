/*
 * Presents one primary KeyStore and any number of read-only KeyStores as a single KeyStore.
 * newInstance builds a CombinedKeyStoreSpi around the primary, hands it to the KeyStore
 * constructor with the primary's provider and type, and keeps its own reference so that
 * addReadStore can append more stores later. Lookups walk the stores in the order they were added,
 * with the primary first, and return the first non-null answer. Writes, deletes, load and store
 * reach only the primary. Like any KeyStore, the wrapper must be loaded through its own load
 * method before use, and that call is passed on to the primary.
 */
package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An {@link KeyStore} implementation that provides access to the union of the keys in
 * several KeyStores.
 */

public class CombinedKeyStore extends java.security.KeyStore {

    /**
     * The same SPI object given to the KeyStore superclass, kept here so addReadStore and
     * isReadOnly can reach it.
     */
    private CombinedKeyStoreSpi spi;

    static class CombinedKeyStoreSpi extends java.security.KeyStoreSpi {

        /**
         * The only store that receives writes, deletes, load and store calls.
         */
        private final KeyStore primary;
        /**
         * Lookup order: index 0 is always the primary, and read stores follow in the order they
         * were added. Vector is synchronized, so an add during a lookup does not corrupt the list.
         */
        private final Vector<KeyStore> stores;

        CombinedKeyStoreSpi(KeyStore primary) {
            this.primary = primary;
            this.stores = new Vector<KeyStore>();
            // Adding the primary first gives its entries priority over a same-named alias in any
            // read store.
            this.stores.add(primary);
        }

        /**
         * Appended last, so the new store is only consulted after every store added before it.
         */
        private void addStore(KeyStore store) {
            stores.add(store);
        }

        // True if the primary store doesn't hold this alias (or can't be queried)
        private boolean isAliasAbsent(String alias) {
            try {
                return primary.containsAlias(alias) == false;
            } catch (KeyStoreException e) {
                return true;
            }
        }
        
        /**
         * Asks each store in turn and stops at the first non-null key. A store that throws
         * KeyStoreException is skipped. Only the first UnrecoverableKeyException is kept, and it
         * takes precedence over a key found later. Example: if the primary rejects the password
         * and a read store then returns a key, the caller still gets the exception.
         */
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            Key k = null;
            UnrecoverableKeyException uke = null;
            for (Enumeration<KeyStore> en=stores.elements();k==null && en.hasMoreElements();) {
                KeyStore store =(KeyStore)en.nextElement();
                try {
                    k = store.getKey(alias, password);
                } catch (KeyStoreException e) {
                } catch (UnrecoverableKeyException e) {
                    if (uke == null)
                        uke = e;
                }
            }
            // Thrown even when k is non-null, so a recovery failure in an earlier store hides a
            // later match.
            if (uke != null)
                throw uke;
            return k;
        }

        /**
         * Returns the first non-null chain. A store that throws is treated like one without the
         * alias, and the result is null when no store has it.
         */
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate[] certs = null;
            for (Enumeration<KeyStore> en=stores.elements();certs==null && en.hasMoreElements();) {
                KeyStore store =(KeyStore)en.nextElement();
                try {
                    certs = store.getCertificateChain(alias);
                } catch (KeyStoreException e) {
                }
            }
            return certs;
        }

        public Certificate engineGetCertificate(String alias) {
            Certificate cert = null;
            for (Enumeration<KeyStore> en=stores.elements();cert==null && en.hasMoreElements();) {
                KeyStore store =(KeyStore)en.nextElement();
                try {
                    cert = store.getCertificate(alias);
                } catch (KeyStoreException e) {
                }
            }
            return cert;
        }

        public Date engineGetCreationDate(String alias) {
            Date date = null;
            for (Enumeration<KeyStore> en=stores.elements();date==null && en.hasMoreElements();) {
                KeyStore store =(KeyStore)en.nextElement();
                try {
                    date = store.getCreationDate(alias);
                } catch (KeyStoreException e) {
                }
            }
            return date;
        }

        /**
         * Only the primary is written. Because the primary is searched first, the new entry
         * shadows a read-store alias with the same name.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            primary.setKeyEntry(alias, key, password, chain);
        }
        
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            primary.setKeyEntry(alias, key, chain);
        }
        
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            primary.setCertificateEntry(alias, cert);
        }
        
        /**
         * Deletes only from the primary. If a read store holds the same alias, it stays visible
         * afterwards.
         */
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            primary.deleteEntry(alias);
        }

        /**
         * Joins the aliases of every store without removing duplicates. If the primary and a read
         * store both hold "a", then "a" is listed twice. A store whose aliases() throws adds
         * nothing.
         */
        public Enumeration<String> engineAliases() {
            Vector<String> v = new Vector<String>();
            for (Enumeration<KeyStore> en=stores.elements();en.hasMoreElements();) {
                try {
                    KeyStore store =(KeyStore)en.nextElement();
                    for (Enumeration<String> en2=store.aliases();en2.hasMoreElements();) {
                        v.add(en2.nextElement());
                    }
                } catch (KeyStoreException e) {
                }
            }
            return v.elements();
        }

        /**
         * True as soon as any store reports the alias. Stores that throw count as not holding it.
         */
        public boolean engineContainsAlias(String alias) {
            KeyStore store;
            boolean found = false;
            for (Enumeration<KeyStore> en=stores.elements();found==false && en.hasMoreElements();) {
                try {
                    store =(KeyStore)en.nextElement();
                    if (store.containsAlias(alias)) {
                        found = true;
                    }
                } catch (KeyStoreException e) {
                }
            }
            return found;
        }

        /**
         * Sums the sizes of all stores, so duplicate aliases are counted once per store. This can
         * differ from what engineContainsAlias implies.
         */
        public int engineSize() {
            int size = 0;
            for (Enumeration<KeyStore> en=stores.elements();en.hasMoreElements();) {
                try {
                    KeyStore store =(KeyStore)en.nextElement();
                    size += store.size();
                } catch (KeyStoreException e) {
                }
            }
            return size;
        }

        /**
         * True if any store has a key entry under the alias, even when an earlier store holds the
         * same alias as a certificate entry.
         */
        public boolean engineIsKeyEntry(String alias) {
            KeyStore store;
            boolean isKeyEntry = false;
            for (Enumeration<KeyStore> en=stores.elements();!isKeyEntry && en.hasMoreElements();) {
                try {
                    store =(KeyStore)en.nextElement();
                    if (store.isKeyEntry(alias)) {
                        isKeyEntry = true;
                    }
                } catch (KeyStoreException e) {
                }
            }
            return isKeyEntry;
        }

        /**
         * Like engineIsKeyEntry, so both can return true for one alias that has different entry
         * types in different stores.
         */
        public boolean engineIsCertificateEntry(String alias) {
            KeyStore store;
            boolean isCertEntry = false;
            for (Enumeration<KeyStore> en=stores.elements();!isCertEntry && en.hasMoreElements();) {
                try {
                    store =(KeyStore)en.nextElement();
                    if (store.isCertificateEntry(alias)) {
                        isCertEntry = true;
                    }
                } catch (KeyStoreException e) {
                }
            }
            return isCertEntry;
        }

        /**
         * Returns the alias from the first store that matches the certificate, which is the
         * primary when it holds one.
         */
        public String engineGetCertificateAlias(Certificate cert) {
            String alias = null;
            for (Enumeration<KeyStore> en=stores.elements();alias==null && en.hasMoreElements();) {
                KeyStore store =(KeyStore)en.nextElement();
                try {
                    alias = store.getCertificateAlias(cert);
                } catch (KeyStoreException e) {
                }
            }
            return alias;
        }

        /**
         * Only the primary's contents are written. Entries from read stores are never saved
         * through this wrapper.
         */
        public void engineStore(OutputStream out, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                primary.store(out, password);
            } catch (KeyStoreException e) {
            }
        }

        public void engineStore(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                primary.store(param);
            } catch (KeyStoreException e) {
            }
        }

        /**
         * Loads only the primary. Each read store must be loaded by its caller before it is added,
         * or its lookups throw and are skipped.
         */
        public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            primary.load(in, password);
        }
        
        public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
            primary.load(param);
        }

        /**
         * Unlike the other lookups, this one does not catch exceptions, so a failure in any
         * consulted store reaches the caller. A store that returns null for a missing alias passes
         * the search on to the next store.
         */
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            KeyStore.Entry entry = null;
            for (Enumeration<KeyStore> en=stores.elements();entry==null && en.hasMoreElements();) {
                entry = en.nextElement().getEntry(alias, param);
            }
            return entry;
        }

        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter param) throws KeyStoreException {
            primary.setEntry(alias, entry, param);
        }

        /**
         * Only the primary is checked, so an alias that lives only in a read store yields false.
         */
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> c) {
            try {
                return primary.entryInstanceOf(alias, c);
            } catch (KeyStoreException e) {
                return false;
            }
        }
    }

    /** 
     * Create a new {@code CombinedKeyStore} based on the input KeyStore
     * @param primary the primary KeyStore
     * @return a new wrapper
     */
    public static CombinedKeyStore newInstance(KeyStore primary) {
        // The SPI must exist before the KeyStore constructor runs, because the constructor takes
        // it as an argument.
        CombinedKeyStoreSpi spi = new CombinedKeyStoreSpi(primary);
        // Copying the provider and type from the primary makes getProvider and getType on the
        // wrapper report the primary's values.
        CombinedKeyStore ckeys = new CombinedKeyStore(spi, primary.getProvider(), primary.getType());
        // Stored after construction so the wrapper can reach the same SPI instance the superclass
        // uses.
        ckeys.setSpi(spi);
        return ckeys;
    }

    CombinedKeyStore(CombinedKeyStoreSpi spi, Provider provider, String type) {
        super(spi, provider, type);
    }
    
    private void setSpi(CombinedKeyStoreSpi spi) {
        this.spi = spi;
    }
    
    /**
     * Add a {@code KeyStore} to use as a source of read-only aliases
     * @param store the extra KeyStore
     */
    public void addReadStore(KeyStore store) {
        // The store joins at the end of the lookup order. Later reads see it at once. It is never
        // written, loaded or saved through this wrapper.
        spi.addStore(store);
    }
    
    /**
     * Return true if the specified alias is not held by the primary KeyStore
     * (for example it comes from one of the read-only stores specified
     * by {@link #addReadStore}), or if the primary KeyStore cannot be queried.
     * @param alias the alias to test
     * @return true if the specified alias is not in the primary KeyStore
     */
    public boolean isReadOnly(String alias) {
        // A true result covers both aliases that exist only in a read store and aliases that exist
        // nowhere.
        return ((CombinedKeyStoreSpi)spi).isAliasAbsent(alias);
    }
}
