/*
 * Runs SM4.main with standard output captured and checks that it prints what encrypt returns. The
 * cipher text is 32 lowercase hex digits and decrypts back to the input. Text that is not valid
 * cipher text decrypts to null.
 */
package com.rallato.client.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SM4Test {
    @Test
    public void toolPrintsCipherTextThatDecryptsBack() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            SM4.main(new String[] {"p@ss word"});
        } finally {
            // Restored in finally so that a throwing main does not leave later tests printing into
            // buf.
            System.setOut(out);
        }
        String hex = SM4.encrypt("p@ss word");
        assertTrue(buf.toString().contains("Encrypted: " + hex));
        // SM4 works on 16-byte blocks, so the 9-byte password fits in one block, shown as 32 hex
        // digits.
        assertTrue(hex.matches("[0-9a-f]{32}"));
        assertEquals("p@ss word", SM4.decrypt(hex));
    }

    @Test
    public void plainPasswordsAreNotDecrypted() {
        // A short plain string gives null rather than an exception.
        assertNull(SM4.decrypt("123"));
        // hex of whole blocks whose padding is wrong
        assertNull(SM4.decrypt(SM4.encrypt("123").substring(0, 30) + "00"));
    }
}
