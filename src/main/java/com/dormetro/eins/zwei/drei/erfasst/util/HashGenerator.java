package com.dormetro.eins.zwei.drei.erfasst.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Hash Funktionen für Strings
 *
 */
public class HashGenerator {
    /**
     * Salt size in bytes. Its base64 string is 88 characters long.
     */
    public final static int SaltLength = 64;
    /**
     * The name passed to MessageDigest.getInstance. The digest is 64 bytes, or 88 base64
     * characters.
     */
    public final static String Algorithm = "SHA512";

    /** Generate a Password Hash without any salt
     */
    public static String GenerateHash(String plainText) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance(Algorithm);
        messageDigest.reset();

        // Fixed UTF-8, so the same text gives the same hash whatever the default charset is.
        byte[] plainTextBytes = plainText.getBytes("UTF-8");
        byte[] hash = messageDigest.digest(plainTextBytes);
        String hashBase64 = Base64.encodeBytes(hash);
        return hashBase64;
    }

    /** generate a password hash with existing base64 salt
     */
    public static String GenerateHash(String plainText, String salt) throws NoSuchAlgorithmException, UnsupportedEncodingException, IOException {
        // The salt must be base64, as produced by GenerateSaltString.
        byte[] saltBytes = Base64.decode(salt);
        return GenerateHash(plainText, saltBytes);
    }

    /** Generate a password hash with existing salt
     */
    public static String GenerateHash(String plainText, byte[] saltBytes) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance(Algorithm);
        messageDigest.reset();

        byte[] plainTextBytes = plainText.getBytes("UTF-8");

        // plain text followed by the salt
        byte[] goodPasswd = new byte[plainTextBytes.length + saltBytes.length];
        for (int i = 0; i < plainTextBytes.length; i++)
            goodPasswd[i] = plainTextBytes[i];
        for (int i = 0; i < saltBytes.length; i++)
            goodPasswd[i + plainTextBytes.length] = saltBytes[i];

        byte[] hash = messageDigest.digest(goodPasswd);
        String hashBase64 = Base64.encodeBytes(hash);
        return hashBase64;
    }

    /** Generate a new Random Salt bytes Array
     */
    public static byte[] GenerateSaltBytes() throws NoSuchAlgorithmException {
        // A new SecureRandom on every call; each call returns a fresh 64-byte array.
        SecureRandom rnd = new SecureRandom();
        byte[] bSalt = new byte[SaltLength];
        rnd.nextBytes(bSalt);
        return bSalt;
    }

    /** Generate a new Random salt base64 string
     */
    public static String GenerateSaltString() throws NoSuchAlgorithmException {
        return Base64.encodeBytes(GenerateSaltBytes());
    }

    /** Check if plain text hash has same value as hash text
     */
    public static boolean IsValidHash(String plainText, String hashText) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String hashedPlainText = GenerateHash(plainText);
        // Compares base64 strings, so the stored hash must come from this class. hashText must not
        // be null.
        return hashText.equals(hashedPlainText);
    }

    /** Check if plain text hash has same value as hash text
     */
    public static boolean IsValidHash(String plainText, String hashText, String salt) throws NoSuchAlgorithmException, UnsupportedEncodingException, IOException {
        String hashedPlainText = GenerateHash(plainText, salt);
        return hashText.equals(hashedPlainText);
    }

    /** Check if plain text hash has same value as hash text
     */
    public static boolean IsValidHash(String plainText, String hashText, byte[] saltBytes) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String hashedPlainText = GenerateHash(plainText, saltBytes);
        return hashText.equals(hashedPlainText);
    }
}
