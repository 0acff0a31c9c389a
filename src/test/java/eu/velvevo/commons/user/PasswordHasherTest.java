/*
 * Checks, for every HashMethod, that a password digest exported as text is stable for the same
 * password and salt, and changes when the password or the salt changes. Each method gets a fresh
 * PasswordHasher set with setMethodForDigest, and export turns the digest into text that starts
 * with the method's exportPrefix.
 */
package eu.velvevo.commons.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.user.PasswordHasher.HashMethod;

import org.junit.jupiter.api.Test;

class PasswordHasherTest {

  @Test
  void sameSaltSameHashOtherPasswordOrSaltOtherHash() throws Exception {
    byte[] vSalt = "0123456789abcdef".getBytes("UTF-8");
    for (HashMethod vMethod : HashMethod.values()) {
      PasswordHasher vHasher = new PasswordHasher();
      vHasher.setMethodForDigest(vMethod);
      String vStored = vMethod.export(vHasher.digestPassword("s3cret pwd", vSalt, 0L));

      assertTrue(vStored.startsWith(vMethod.exportPrefix()));
      assertEquals(vStored, vMethod.export(vHasher.digestPassword("s3cret pwd", vSalt, 0L)));
      // A single trailing space in the password is enough to change the stored text.
      assertNotEquals(vStored, vMethod.export(vHasher.digestPassword("s3cret pwd ", vSalt, 0L)));
      assertNotEquals(vStored, vMethod.export(vHasher.digestPassword("s3cret pwd", null, 0L)), "a salt of its own");
    }
  }
}
