/*
 * Stores one password per external storage volume in an app-private file named after that volume's
 * id, and reads it back. The password is encrypted with the shared CipherCryptor when possible,
 * and written as plain text when encryption fails. Reading mirrors this: it decrypts the first
 * line of the file and falls back to the raw text when decryption fails or yields nothing. Both
 * directions compute the file name from the same volume id, so a saved password is found only
 * while that id is reported again. reset works on a fixed external path, not on the private file.
 */
package com.jalmevia.cryptor;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.jalmevia.util.FatVolumeIdUtils;
import com.jalmevia.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PasswordSaver {

    private static final String TAG = "PasswordSaver";

    private static PasswordSaver sInstance;

    private CipherCryptor mCryptor;

    private static final String PATH = "/sdcard/.jalmevia/other/content";

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static PasswordSaver instance() {
        if (sInstance == null) {
            sInstance = new PasswordSaver();
        }
        return sInstance;
    }

    private PasswordSaver() {
        mCryptor = CipherCryptor.instance();
    }

    /**
     * Returns false for a null or empty password, when the files directory cannot be created, or
     * when writing throws. Otherwise it returns true.
     */
    public boolean savePassword(Context context, String password) {
        if (TextUtils.isEmpty(password))
            return false;
        // openFileOutput writes into the files directory, so that directory is checked or created
        // first.
        File parent = context.getFilesDir();
        if (!parent.exists() && !parent.mkdirs()) {
            return false;
        }

        String path = Environment.getExternalStorageDirectory().getPath();
        // The decimal form of the volume id becomes the file name; for example, id 1234 gives the
        // file "1234".
        int volumeId = FatVolumeIdUtils.getVolumeId(path);

        // pass stays null if any crypto exception is caught, and then the plain password is
        // written instead.
        String pass = null;
        try {
            pass = mCryptor.encrypt(password);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        FileWriter fstream = null;
        BufferedWriter out = null;
        FileOutputStream fout = null;
        OutputStreamWriter fwriter = null;
        try {
            // MODE_PRIVATE replaces any existing content, so only the latest password for this
            // volume is kept.
            fout = context.openFileOutput(String.valueOf(volumeId), Context.MODE_PRIVATE);
            fwriter = new OutputStreamWriter(fout);
            out = new BufferedWriter(fwriter);
            if (!TextUtils.isEmpty(pass)) {
                // No line break is written, and getPassword reads just the first line, so the
                // stored value must not contain one.
                out.write(pass);
            } else {
                out.write(password);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "save password fail", e);
            return false;
        } finally {
            // Closing the BufferedWriter first flushes its buffered text into the file before the
            // streams beneath it are closed.
            closed(out);
            closed(fstream);
            closed(fout);
            closed(fwriter);
        }

    }

    @SuppressWarnings("resource")
    private void closed(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The result is returned in password[0]. It checks the cache directory, not the files
     * directory that savePassword writes to, and returns false when that directory is missing.
     */
    public boolean getPassword(Context context, String[] password) {
        File parent = context.getCacheDir();
        if (!parent.exists())
            return false;
        // the volume id is used as the file name, so each volume keeps its own entry
        String path = Environment.getExternalStorageDirectory().getPath();
        int volumeId = FatVolumeIdUtils.getVolumeId(path);

        FileReader fReader = null;
        BufferedReader reader = null;
        FileInputStream in = null;
        InputStreamReader inReader = null;
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        String text = null;
        try {
            in = context.openFileInput(String.valueOf(volumeId));
            inReader = new InputStreamReader(in);
            reader = new BufferedReader(inReader);
            line = reader.readLine();
            if (line != null) {
                stringBuilder.append(line);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closed(reader);
            closed(fReader);
            closed(inReader);
            closed(in);
        }

        text = stringBuilder.toString();
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // The array is checked only after non-empty text has been read. A null or zero-length
        // array then throws NullPointerException.
        if (password != null && password.length > 0) {

        } else {
            throw new NullPointerException("argument must be initialize and with length 1 at least");
        }

        String pass = null;
        try {
            pass = mCryptor.decrypt(text);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This falls back to the raw text, which matches the plain-text fallback in savePassword.
        if (TextUtils.isEmpty(pass)) {
            pass = text;
        }

        password[0] = pass;

        // text is non-empty here because of the earlier check, so this line returns true.
        return !TextUtils.isEmpty(text);
    }

    /**
     * Deletes the file at PATH if it exists; the per-volume private file is left untouched.
     */
    public void reset() {
        File f = new File(PATH);
        if (f.exists()) {
            f.delete();
        }
    }

}
