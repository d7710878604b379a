/*
 * Encrypts and decrypts text with SM4 from Bouncy Castle. encryptECB turns UTF-8 text into hex
 * cipher text; decryptECB checks the hex shape first and turns every failure into null. Both go
 * through process, which builds a new padded cipher on each call, so no cipher state is kept
 * between calls.
 */
package com.rallato.client.javaclient.crypto;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM4 in ECB mode with PKCS7 padding; cipher texts travel as lowercase hex.
 */
public class SM4Cipher {
    /**
     * SM4 block size in bytes; in hex each block is 32 characters, which decryptECB checks for.
     */
    private static final int BLOCK_SIZE = 16;

    public static String encryptECB(byte[] key, String plainText) {
        try {
            // PKCS7 always adds 1 to 16 bytes, so a 5-byte text becomes one block and 32 hex
            // characters, and a 16-byte text becomes two blocks.
            return Hex.toHexString(process(true, key, plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The plain text, or null when cipherText is not hex of whole blocks or its padding is wrong.
     */
    public static String decryptECB(byte[] key, String cipherText) {
        // Rejected before decoding: "abc" (length 3) gives null, while 32 hex characters pass on
        // to Hex.decode.
        if (cipherText == null || cipherText.length() == 0 || cipherText.length() % (2 * BLOCK_SIZE) != 0
                || !cipherText.matches("[0-9a-fA-F]+")) {
            return null;
        }
        try {
            return new String(process(false, key, Hex.decode(cipherText)), StandardCharsets.UTF_8);
        } catch (InvalidCipherTextException e) {
            // Padding that does not check out, as a wrong key usually gives, ends here as null.
            return null;
        }
    }

    private static byte[] process(boolean encrypt, byte[] key, byte[] input) throws InvalidCipherTextException {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(key));
        // getOutputSize is an upper bound; decryption strips the padding and returns fewer bytes,
        // so only the first len bytes are copied out.
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int len = cipher.processBytes(input, 0, input.length, out, 0);
        len += cipher.doFinal(out, len);
        byte[] ret = new byte[len];
        System.arraycopy(out, 0, ret, 0, len);
        return ret;
    }
}
