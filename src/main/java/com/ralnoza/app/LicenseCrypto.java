/*
 * Checks license signatures on the device against one embedded EC public key, and hashes device
 * identity strings with SHA-256. verifyEs256 decodes the stored key with base64Decode. It then
 * converts the 64-byte JWS signature into the DER form that Java's Signature expects, through
 * rawSignatureToDer and derInteger. Any failure makes it return false instead of throwing.
 * base64UrlDecode maps the URL-safe alphabet onto the standard one and restores padding before the
 * same decoder runs.
 */
package com.ralnoza.app;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/** On-device verification of ES256 license signatures; no signing happens here. */
public final class LicenseCrypto {

    /** ES256 public key (DER / SPKI, base64) — a public key, not a secret. */
    public static final String PUBLIC_KEY_SPKI_BASE64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjqPC81HGkyZ9eooy1vxZiGAVVHfdvuO4ouxNbspXr958GQVclCOFp3SQn3ivs6QoUJ3nikC28yb/Q2wg8JRHtg==";

    /**
     * The private constructor stops instances, since the class holds only static helpers.
     */
    private LicenseCrypto() {}

    /** SHA-256 of a string, lowercase hex. Tolerant of null. */
    public static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Null is hashed as the empty string, so null and "" give the same digest.
            byte[] d = md.digest((s == null ? "" : s).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            // Masking with 0xFF makes negative bytes print as two hex digits, which gives 64
            // characters for the 32-byte digest.
            for (byte b : d) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /** Hash of the versioned device-identity string; pipes are literal separators. */
    public static String deviceKeyHash(String manufacturer, String model) {
        String m = manufacturer == null ? "" : manufacturer;
        String md = model == null ? "" : model;
        // Null parts become empty, so a null model hashes the same as an empty one.
        return sha256Hex("ai-munshi-device-v1|" + m + "|" + md);
    }

    /** Decode RFC 4648 base64url; adds `=` padding if omitted. */
    static byte[] base64UrlDecode(String s) {
        if (s == null) return new byte[0];
        String t = s.trim().replace('-', '+').replace('_', '/');
        // A remainder of 1 cannot come from whole bytes, so such input gives an empty array.
        // Remainders 2 and 3 get two and one '=' added, so a 22-character string becomes 24.
        int pad = t.length() % 4;
        if (pad == 1) return new byte[0];
        if (pad > 0) t = t + "====".substring(pad);
        return base64Decode(t);
    }

    /** Minimal base64 decode; skips characters outside the alphabet. */
    static byte[] base64Decode(String s) {
        final String al = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // This is a lookup table for ASCII codes, where -1 marks characters outside the alphabet.
        int[] idx = new int[128]; Arrays.fill(idx, -1);
        for (int i = 0; i < al.length(); i++) idx[al.charAt(i)] = i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Decoding stops at the first '=', so anything after the padding is ignored.
            if (c == '=') break;
            if (c >= 128 || idx[c] < 0) continue;
            // Bits gather six at a time, and a byte is written whenever eight are ready. Fewer
            // than 8 leftover bits at the end are dropped, so "QQ" yields one byte.
            buf = (buf << 6) | idx[c]; bits += 6;
            if (bits >= 8) { bits -= 8; out.write((buf >> bits) & 0xFF); }
        }
        return out.toByteArray();
    }

    /** Convert a JWS ES256 signature (raw r||s, 64 bytes) to a DER ECDSA signature. */
    static byte[] rawSignatureToDer(byte[] raw) {
        // Any length other than 64 gives an empty array, which then fails verification.
        if (raw == null || raw.length != 64) return new byte[0];
        // r is the first 32 bytes and s is the last 32.
        byte[] r = derInteger(raw, 0), s = derInteger(raw, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The SEQUENCE length is a single byte. Each integer is at most 35 bytes, so the total
        // stays at most 70, inside the short-form limit of 127.
        out.write(0x30); out.write(r.length + s.length); out.write(r, 0, r.length); out.write(s, 0, s.length);
        return out.toByteArray();
    }

    private static byte[] derInteger(byte[] raw, int off) {
        int start = off;
        while (start < off + 31 && raw[start] == 0) start++;
        int len = off + 32 - start;
        // A first byte with its high bit set would read as negative in DER, so one 0x00 is put in
        // front: 32 bytes starting 0x80 encode as 02 21 00 80 and so on.
        boolean pad = (raw[start] & 0x80) != 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02); out.write(len + (pad ? 1 : 0));
        if (pad) out.write(0);
        out.write(raw, start, len);
        return out.toByteArray();
    }

    public static boolean verifyEs256(String signingInput, byte[] rawSignature) {
        String pemB64 = PUBLIC_KEY_SPKI_BASE64.trim();
        if (pemB64.isEmpty()) return false;                 // key not set → nothing verifies
        try {
            KeyFactory kf = KeyFactory.getInstance("EC");
            // The key bytes are parsed as an X.509 SubjectPublicKeyInfo structure.
            PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(base64Decode(pemB64)));
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(pub);
            // The signing input is fed as UTF-8 bytes, and SHA256withECDSA hashes it before the
            // check.
            sig.update(signingInput.getBytes("UTF-8"));
            return sig.verify(rawSignatureToDer(rawSignature));
        } catch (Exception e) { return false; }              // malformed sig/key → invalid
    }
}
