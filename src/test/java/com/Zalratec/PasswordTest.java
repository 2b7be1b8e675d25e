/*
 * Checks that an encrypted PDF asks for its password instead of failing, rejects a wrong one, and
 * then opens and draws with the right one.
 */
package com.Zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** An encrypted PDF opens only with its password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Test
    public void opensEncryptedPdfWithTheRightPasswordOnly() throws Exception {
        // StandardProtectionPolicy takes the owner password first and then the user password, so
        // opening needs "secret".
        File pdf = Host.pdf(doc -> doc.protect(
                new StandardProtectionPolicy("owner", "secret", new AccessPermission())), "Secret page");
        Host host = new Host();
        host.reader.openBook(pdf.getPath(), null);
        // Waits for callback 19 rather than using open(), which waits for code 12; the errcode of
        // callback 19 marks the file as encrypted, and openBookFailed must not come.
        host.waitFor(() -> host.count(19) > 0);
        assertEquals(PDFReader.PDF_ENCRYPTEDNOTSUPPORT, host.data(19).getInt("errcode"));
        assertEquals(0, host.count("openBookFailed"));
        assertFalse(host.ask(309, Host.bundle("pwd", "wrong")).getBoolean("validpass"));
        assertFalse(host.reader.openBookComplete);
        assertTrue(host.ask(309, Host.bundle("pwd", "secret")).getBoolean("validpass"));
        host.waitFor(() -> host.count(12) > 0);
        host.settle();
        assertEquals(1, host.data(1).getInt("page_count"));
        assertTrue(Host.dark(host.draw(), 0, 30, 160, 60) > 50);
        host.finish();
    }
}
