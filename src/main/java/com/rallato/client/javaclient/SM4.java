/*
 * Provides package-level string encrypt and decrypt through the inherited encryptECB and
 * decryptECB, using one fixed class key. A command-line entry prints the encrypted form of the
 * first argument.
 */
package com.rallato.client.javaclient;

import com.rallato.client.javaclient.crypto.SM4Cipher;

public class SM4 extends SM4Cipher{
    private static final byte[] KEY_BYTES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static String encrypt(String plainText) {
        return encryptECB(KEY_BYTES, plainText);
    }

    static String decrypt(String cipherText) {
        return decryptECB(KEY_BYTES, cipherText);
    }

    public static void main(String[] argv){
        // Only the first argument is encrypted; any others are ignored.
        if(argv.length >= 1){
            System.out.println("\nPlain: " + argv[0]);
            System.out.println("Encrypted: " + encrypt(argv[0]) + "\n");
        }else{
            // With no argument, prints usage with the jar's file name: "/opt/app/tool.jar" becomes
            // "tool.jar". If the last slash is at index 0 or at the end, the whole path is kept.
            String path = SM4.class.getProtectionDomain().getCodeSource().getLocation().getFile();
            int name_idx = path.lastIndexOf('/');
            if(name_idx > 0 && name_idx+1 < path.length()){
                path = path.substring(name_idx+1);
            }
            System.out.println("\nUsage: java -jar " + path + " <password>\n");
            System.out.println("\nFor excample: java -jar " + path + " 123");
            System.out.println("\tthen:");
            System.out.println("\nPlain: 123" );
            System.out.println("Encrypted: " + encrypt("123") + "\n");
        }
    }
}
