// Stands in for Android's download service under Robolectric: a request enqueued with
// DownloadManager is fetched at once over HTTPS, trusting the update-server stand-in's CA
// certificate, into its destination, and its row then reads STATUS_SUCCESSFUL (or STATUS_FAILED).
package standin.server;

import android.app.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Fetches each enqueued request over HTTPS inside enqueue, trusting only the CA certificate from
 * the assets, and sets the row's status before returning its id; Android's DownloadManager returns
 * at once and downloads in the background.
 */
@Implements(DownloadManager.class)
public class StandInDownloads extends ShadowDownloadManager {
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = Shadows.shadowOf(request);
        try (InputStream ca = new FileInputStream("src/main/assets/cert/standin-ca.crt")) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(ca));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection connection = (HttpsURLConnection) new URL(shadow.getUri().toString()).openConnection();
            connection.setSSLSocketFactory(ssl.getSocketFactory());
            File file = new File(shadow.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            shadow.setStatus(DownloadManager.STATUS_FAILED);
        }
        return id;
    }
}
