/*
 * Decides whether an APK file is signed with the same certificates as the installed package of the
 * given name. Installed signatures come from PackageManager; the file's come from opening the APK
 * as a JAR, reading its AndroidManifest.xml entry to the end, and wrapping each encoded
 * certificate in a Signature. A missing package, missing file, unreadable archive or empty
 * certificate list yields null along the way, and any null makes the match false.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * @category 签名检查器
 */
public class SignatureChecker {
    /**
     * 签名是否匹配
     *
     * @param packageName
     * @param filePath
     * @return
     */
    public boolean isSignatureMatch(Context context, String packageName, String filePath) {
        PackageManager packageManager = context.getPackageManager();
        Signature[] installedSignatures = getSignatures(packageManager, packageName);
        if (installedSignatures == null) return false;
        Signature[] fileSignatures = getFileSignatures(packageManager, filePath);
        if (fileSignatures == null) return false;
        // Length check, then set comparison, so order doesn't matter: [A,B] against [B,A] matches,
        // while [A,A] against [A,B] passes the length check but fails as the sets {A} and {A,B}.
        if (installedSignatures.length != fileSignatures.length) return false;
        return new HashSet<Signature>(Arrays.asList(installedSignatures))
                .equals(new HashSet<Signature>(Arrays.asList(fileSignatures)));
    }

    private Signature[] getSignatures(PackageManager packageManager, String packageName) {
        PackageInfo packageInfo = null;
        Signature[] sigs = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            sigs = packageInfo.signatures;
            Log.d("SignedReader", packageName + " signatures found");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SignedReader", "Package " + packageName + " not found");
        }
        return sigs;
    }

    private Signature[] getFileSignatures(PackageManager packageManager, String filePath) {
        File file = new File(filePath);
        // A missing path or a directory returns null without opening anything.
        if (file.exists() && file.isFile()) {
            return readSignaturesFromFile(file);
        } else {
            return null;
        }
    }

    private Signature[] readSignaturesFromFile(File apkFile) {
        Certificate[] certs = readCertificates(apkFile);
        Signature[] sigs = null;
        try {
            sigs = toSignatures(certs);
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        if (sigs == null) {
            Log.e("SignedReader", "Package " + apkFile.getAbsolutePath() + " not found");
        } else {
            Log.d("SignedReader", apkFile.getName() + " signatures found");
        }
        return sigs;
    }

    private Certificate[] readCertificates(File apkFile) {
        JarFile jarFile = null;
        try {
            byte[] readBuffer = new byte[8192];
            jarFile = new JarFile(apkFile);
            final String jarFilePath = "AndroidManifest.xml";
            // A JarEntry's certificates are only filled in after its data has been read to the
            // end, which is why the loop below drains the stream into a throwaway 8192-byte
            // buffer. If the entry is missing, getInputStream throws and the RuntimeException
            // branch leads to null.
            JarEntry je = jarFile.getJarEntry(jarFilePath);
            InputStream inputStream;
            inputStream = new BufferedInputStream(jarFile.getInputStream(je));
            while (inputStream.read(readBuffer, 0, readBuffer.length) != -1) {
            }
            inputStream.close();
            // getCertificates returns null for an unsigned entry.
            return je != null ? je.getCertificates() : null;
        } catch (IOException ex) {
            Log.w("SignedReader", "Exception reading ", ex);
        } catch (RuntimeException ee) {
            Log.w("SignedReader", "Exception reading ", ee);
        } finally {
            // Runs on every path, including the early return above, so the archive is closed each
            // time.
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    Log.w("SignedReader", "Exception closing ", e);
                }
            }
        }
        return null;
    }

    private Signature[] toSignatures(Certificate[] certs) throws CertificateEncodingException {
        // Null or empty certificates give null rather than an empty array, so an unsigned file
        // never matches.
        if (certs != null && certs.length > 0) {
            Signature[] s = new Signature[certs.length];
            for (int i = 0; i < certs.length; i++) {
                s[i] = new Signature(certs[i].getEncoded());
            }
            return s;
        } else {
            return null;
        }
    }
}
