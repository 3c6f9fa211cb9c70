/*
 * Checks on the Robolectric host that PasswordSaver stores a password in the private file "0" as a
 * single line that never holds the plain text, reads it back unchanged, and returns the content of
 * that file as it stands when it was written there as plain text.
 */
package com.jalmevia.cryptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class PasswordSaverTest {

    @Test
    public void savesEncryptedOnOneLineAndReadsItBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The embedded newline makes the one-line check meaningful: if it survived into storage,
        // the file would have two lines.
        String password = "pass word\nwith a second line, long enough to fill several cipher blocks";
        assertTrue(PasswordSaver.instance().savePassword(context, password));

        // The volume id is 0 here: the native FAT reader is not loaded on the host.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput("0")));
        String stored = reader.readLine();
        // A second readLine returning null proves the stored form has no line break, though the
        // password has one.
        assertEquals(null, reader.readLine());
        reader.close();
        assertFalse(stored.contains("pass word"));

        // getPassword hands the password back in the first slot of this one-element array and
        // reports success as its return value.
        String[] read = new String[1];
        assertTrue(PasswordSaver.instance().getPassword(context, read));
        assertEquals(password, read[0]);
    }

    @Test
    public void plainTextSavedEarlierIsReadAsItIs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes the file directly, bypassing savePassword, so the content is in a form that the
        // saver did not produce.
        context.openFileOutput("0", Context.MODE_PRIVATE).write("not-base64!".getBytes());
        String[] read = new String[1];
        assertTrue(PasswordSaver.instance().getPassword(context, read));
        assertEquals("not-base64!", read[0]);
    }
}
