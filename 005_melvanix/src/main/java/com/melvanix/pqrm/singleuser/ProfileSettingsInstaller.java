/*
 * Creates a user's profile on first run. Presence is judged by one properties file under
 * <home>/.melvanix/pq/data. When that file is absent, installDefaultProfile unpacks the bundled
 * profile.zip into the home folder and then runs convertAllAddresses on the new address book. Zip
 * entry names are taken relative to the home folder, so the archive itself supplies the
 * .melvanix/pq tree.
 */
package com.melvanix.pqrm.singleuser;

import com.melvanix.pqswing.settings.RecorderCommsAddressStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.VFS;
import org.apache.log4j.Logger;

public class ProfileSettingsInstaller {
    private static final Logger LOG           = Logger.getLogger(ProfileSettingsInstaller.class);
    private FileObject          userHomeFolder;

    public ProfileSettingsInstaller() throws IOException {
        userHomeFolder = VFS.getManager().resolveFile(System.getProperty("user.home"));
    }

    public boolean isProfilePresent() {
        try {
            // Any file-system error counts as no profile, which leads the caller to install one.
            FileObject fileToTest = userHomeFolder.resolveFile(".melvanix/pq/data/pqrm3.properties");
            return fileToTest.exists();
        } catch (FileSystemException ex) {
            return false;
        }
    }

    public void installDefaultProfile() throws IOException {
        System.out.println("Installing default user profile");
        URL profileURL = getClass().getResource("profile.zip");
        System.out.println("Copying profile from " +profileURL.toExternalForm());
        extractZip(profileURL, System.getProperty("user.home"));
        updateAddressbook();
    }

    private void extractZip(URL zipSource, String dest) throws IOException {
        InputStream inp = zipSource.openStream();
        try {
            ZipInputStream zipInputStream = new ZipInputStream(inp);
            for(ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
                // File entries are written through FileOutputStream, which needs the parent folder
                // to exist already, either on disk or from an earlier directory entry in the
                // archive.
                File f = new File(dest+File.separator+zipEntry.getName());
                System.out.println("Copying " + f);
                if (zipEntry.isDirectory()) {
                    f.mkdirs();
                }
                else {
                    // copyFile reads from the zip stream, which stops at the end of the current
                    // entry, so each file receives only its own bytes.
                    copyFile(zipInputStream, f);
                }
            }
        }
        finally {
            inp.close();    
        }
    }
    
    public void updateAddressbook() {
        try {
            String path = System.getProperty("user.home")+File.separator+".melvanix"+File.separator+"pq"+File.separator+"addressbook";
            RecorderCommsAddressStore as = new RecorderCommsAddressStore(VFS.getManager().resolveFile(path));
            as.convertAllAddresses();
        } catch (IOException e) {
            // A failure here is only logged, so an unconverted address book does not abort
            // installation.
            LOG.warn("Cannot update address book", e);
        }
        
    }

    /**
     * Shared by every copyFile call on this instance, so copies made by one installer must not
     * overlap.
     */
    private byte[] buffer = new byte[4096];
    private void copyFile(InputStream from, File f) throws IOException {
        FileOutputStream os = new FileOutputStream(f, false);
        try {
            for(int bytesRead = from.read(buffer); bytesRead > 0; bytesRead = from.read(buffer)) {
                os.write(buffer, 0, bytesRead);
            }
        }
        finally {
            os.close();
        }
    }
}
