package eu.velvevo.commons.user;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hachage salé des mots de passe, et leur forme exportée
 * <code>{METHODE}iterations$sel$hash</code> (sel et hash en base64).
 * <pre>
 * PasswordHasher vHasher = new PasswordHasher();
 * vHasher.setMethodForDigest(HashMethod.SHA256);
 * String vStored = HashMethod.SHA256.export(vHasher.digestPassword("secret", null, 0L));
 * </pre>
 */
public class PasswordHasher {

  public enum HashMethod {
    /** SHA-256 du sel suivi du mot de passe, rehaché à chaque itération. */
    SHA256("{SHA256}", 10000),
    /** PBKDF2 avec HMAC SHA-256. */
    PBKDF2("{PBKDF2}", 100000);

    protected final String fPrefix;
    protected final int fDefaultIterations;

    HashMethod(String pPrefix, int pDefaultIterations) {
      fPrefix = pPrefix;
      fDefaultIterations = pDefaultIterations;
    }

    /** Préfixe qui marque un mot de passe exporté avec cette méthode. */
    public String exportPrefix() {
      return fPrefix;
    }

    /** Forme exportée (stockable) d'un mot de passe haché. */
    public String export(HashedPassword pHashed) {
      Base64.Encoder vB64 = Base64.getEncoder();
      // Example: "{SHA256}10000$" followed by the salt and the hash in base64. A 16-byte salt
      // gives 24 characters and a 32-byte hash gives 44.
      return fPrefix + pHashed.fIterations + '$' + vB64.encodeToString(pHashed.fSalt) + '$' + vB64.encodeToString(pHashed.fHash);
    }

    protected byte[] xHash(String pPassword, byte[] pSalt, long pIterations) throws GeneralSecurityException {
      if (this == PBKDF2) {
        // 256 bits is 32 bytes, the same length as a SHA-256 hash.
        PBEKeySpec vSpec = new PBEKeySpec(pPassword.toCharArray(), pSalt, (int) pIterations, 256);
        try {
          return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(vSpec).getEncoded();
        } finally {
          // This runs in finally, so the spec's copy of the password is wiped even when key
          // generation fails.
          vSpec.clearPassword();
        }
      }
      MessageDigest vDigest = MessageDigest.getInstance("SHA-256");
      // The salt is fed before the password, so the first round is SHA-256(salt + UTF-8 password).
      vDigest.update(pSalt);
      byte[] vHash = vDigest.digest(pPassword.getBytes(StandardCharsets.UTF_8));
      // The loop starts at 1 because the first digest counts as an iteration: 10000 means 9999
      // more rounds. digest() resets the MessageDigest, so each round hashes only the previous
      // hash.
      for (long i = 1; i < pIterations; i++) {
        vHash = vDigest.digest(vHash);
      }
      return vHash;
    }
  }

  /** Résultat d'un hachage : sel, nombre d'itérations et hash. */
  public static class HashedPassword {
    protected final byte[] fSalt;
    protected final long fIterations;
    protected final byte[] fHash;

    protected HashedPassword(byte[] pSalt, long pIterations, byte[] pHash) {
      fSalt = pSalt;
      fIterations = pIterations;
      fHash = pHash;
    }
  }

  protected static final int SALT_LENGTH = 16;

  protected static final SecureRandom sRandom = new SecureRandom();

  protected HashMethod fMethodForDigest = HashMethod.PBKDF2;

  public void setMethodForDigest(HashMethod pMethod) {
    fMethodForDigest = pMethod;
  }

  /**
   * @param pSalt sel, tiré au hasard si null.
   * @param pIterations nombre d'itérations, celui par défaut de la méthode si 0 ou moins.
   * @throws IOException si l'algorithme de la méthode manque à la JVM.
   */
  public HashedPassword digestPassword(String pPassword, byte[] pSalt, long pIterations) throws IOException {
    byte[] vSalt = pSalt;
    if (vSalt == null) {
      vSalt = new byte[SALT_LENGTH];
      sRandom.nextBytes(vSalt);
    }
    // With 0 or less, the method's default is used, e.g. 100000 for PBKDF2 and 10000 for SHA256.
    long vIterations = pIterations > 0 ? pIterations : fMethodForDigest.fDefaultIterations;
    try {
      return new HashedPassword(vSalt, vIterations, fMethodForDigest.xHash(pPassword, vSalt, vIterations));
    } catch (GeneralSecurityException e) {
      // A missing algorithm or an invalid key spec is reported as an IOException, keeping the
      // cause.
      throw new IOException("Hashing with " + fMethodForDigest + " failed: " + e.getMessage(), e);
    }
  }
}
