package unnamed;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of stored passphrases and of the probe's output files. The key is derived from
 * the application passphrase; each encryption starts with a random IV that is written in front
 * of the cipher text.
 */
public class CryptoUtil {

    private static final String PASSPHRASE = "network-probe-data";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Base64 text of the AES bytes; null and "" are returned as they are.
     */
    public static String encrypt(String text) throws IOException {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Encryption failed", ex);
        }
    }

    /**
     * Reverses encrypt; null and "" are returned as they are.
     */
    public static String decrypt(String text) throws IOException {
        if (StringUtils.isEmpty(text)) {
            return text;
        }
        try {
            byte[] in = Base64.getDecoder().decode(text);
            if (in.length <= IV_LENGTH) {
                throw new IOException("Not an encrypted value");
            }
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH))
                    .doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new IOException("Decryption failed", ex);
        }
    }

    /**
     * Encodes a name so that it can stand in a file name (URL-safe Base64, no padding).
     */
    public static String encodeName(String name) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the AES encryption of the input file to the output file.
     */
    public static void encryptFile(String inputFile, String outputFile) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        try (InputStream in = new FileInputStream(inputFile);
             FileOutputStream file = new FileOutputStream(outputFile)) {
            file.write(iv);
            try (OutputStream out = new CipherOutputStream(file, cipher(Cipher.ENCRYPT_MODE, iv))) {
                in.transferTo(out);
            }
        } catch (GeneralSecurityException ex) {
            throw new IOException("Encryption of " + inputFile + " failed", ex);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
