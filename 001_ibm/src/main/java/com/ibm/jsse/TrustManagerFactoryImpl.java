package com.ibm.jsse;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.HashMap;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

public final class TrustManagerFactoryImpl extends TrustManagerFactorySpi {
    private X509TrustManager trustManager;
    private static boolean debugEnabled = false;

    static {
        String str = (String) AccessController.doPrivileged(new SystemPropertyAction());
        if (str != null) {
            debugEnabled = str.equalsIgnoreCase(decodeString(
                    ""));
        }
    }

    protected void engineInit(KeyStore ks)
            throws KeyStoreException {
        if (ks == null) {
            try {
                ks = loadKeyStore();
            } catch (Exception e) {
                if (debugEnabled) System.out.println(
                        decodeString("") + e.getMessage());
                throw new RuntimeException(e.getMessage());
            }
        }
        trustManager = new TrustManagerImpl(ks);
    }

    protected void engineInit(ManagerFactoryParameters params)
            throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(
                decodeString(""));
    }

    protected TrustManager[] engineGetTrustManagers() {
        return new TrustManager[]{trustManager};
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Checks the file in privileged code, so that the caller's permissions  //
    //  do not matter.                                                        //
    ////////////////////////////////////////////////////////////////////////////
    static boolean isReadableFile(final File file) {
        Boolean result = (Boolean) AccessController.doPrivileged(
                new FileExistsAction(file));
        return result.booleanValue();
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Resolves the canonical path of the file in privileged code.           //
    ////////////////////////////////////////////////////////////////////////////
    static String getCanonicalPath(final File file) throws Exception {
        return (String) AccessController.doPrivileged(
                new CanonicalPathAction(file));
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Opens the URL in privileged code.                                     //
    ////////////////////////////////////////////////////////////////////////////
    static InputStream openUrlStream(final URL url) throws Exception {
        return (InputStream) AccessController.doPrivileged(new UrlOpenAction(url));
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Loads the default trust store from the properties gathered in         //
    //  privileged code.  When no location is set, two fallback files below   //
    //  a base directory are tried.  A location that is not a URL is read as  //
    //  a file path.  Returns null when no store type is set.                 //
    ////////////////////////////////////////////////////////////////////////////
    static KeyStore loadKeyStore() throws Exception {
        InputStream is;
        HashMap params = new HashMap();
        String fSep = File.separator;

        AccessController.doPrivileged(
                new KeyStorePropertiesAction(params));

        String fn;
        URL url;
        KeyStore ks = null;
        char[] pass = null;

        fn = (String) params.get(decodeString(""));
        if (fn.length() == 0) {
            String baseDir = (String) params.get(decodeString(""));
            File db = new File(baseDir + fSep + decodeString("") + fSep +
                    decodeString("") + fSep + decodeString(""));
            if (isReadableFile(db))
                fn = db.getPath();
            else {
                db = new File(baseDir + fSep + decodeString("") + fSep + decodeString("") + fSep + decodeString(""));
                if (isReadableFile(db))
                    fn = db.getPath();
                else
                    throw new Exception(decodeString("") + db);
            }
        }
        try {
            url = new URL(fn);
        }
        catch (MalformedURLException e) {
            File f = new File(fn);
            if (isReadableFile(f))
                url = new URL(decodeString("") + getCanonicalPath(f));
            else
                throw new Exception(decodeString("") + f);
        }
        is = openUrlStream(url);
        String type = (String) params.get(decodeString(""));

        if (debugEnabled) {
            System.out.println(decodeString("") + fn);
            System.out.println(decodeString("") + type);
        }
        if (type.length() != 0) {
            if (debugEnabled)
                System.out.println(decodeString(""));
            ks = KeyStore.getInstance(type);
            String pwdStr = (String) params.get(decodeString(""));
            if (pwdStr.length() != 0)
                pass = pwdStr.toCharArray();
            ks.load(is, pass);
            // Clear the password copy once the store is loaded.
            if (pass != null) {
                for (int i = 0; i < pass.length; i++) {
                    pass[i] = '\0';
                }
            }
        }
        if (is != null)
            is.close();
        return ks;
    }

    // XOR-decodes an obfuscated string literal with a five-character key.
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        int length = chars.length;
        int pos = 0;
        do {
            chars[pos] ^= "\n!\u0006^\u001f".charAt(pos % 5);
            pos++;
        } while (pos < length);
        return new String(chars);
    }

}
