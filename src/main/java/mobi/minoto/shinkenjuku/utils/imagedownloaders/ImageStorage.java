package mobi.minoto.shinkenjuku.utils.imagedownloaders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.minoto.shinkenjuku.MyApplication;

/**
 * The folder of downloaded question images, inside the app's private files.
 */
public class ImageStorage {

    static File getFolder() {
        File folder = new File(MyApplication.getInstance().getFilesDir(), "images");
        folder.mkdirs();
        return folder;
    }

    public static File getImage(String imagename) {
        return new File(getFolder(), imagename);
    }

    /**
     * Writes the stream to the named file, replacing what was there.
     */
    public static File saveImage(InputStream in, String imagename) throws IOException {
        File file = getImage(imagename);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
        return file;
    }
}
