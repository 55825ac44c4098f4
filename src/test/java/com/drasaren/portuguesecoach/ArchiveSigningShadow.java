/*
 * Test stand-in for the device's package manager reading an APK archive. On the JVM the framework's
 * v2/v3 signature check fails, so GET_SIGNING_CERTIFICATES gives null; this parses with flags 0 and
 * adds the signer certificates of the APK's own v1 signature, read with java.util.jar.
 */
package com.drasaren.portuguesecoach;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSigningShadow extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, 0);
        if (info != null) {
            info.signingInfo = signingInfo(path);
        }
        return info;
    }

    static SigningInfo signingInfo(String apk) {
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream input = jar.getInputStream(entry)) {
                input.readAllBytes();
            }
            Certificate[] certificates = entry.getCertificates();
            if (certificates == null) {
                return null;
            }
            SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
            shadowOf(info).setSignatures(new Signature[] {new Signature(certificates[0].getEncoded())});
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
