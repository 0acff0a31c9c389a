package eu.velvevo.commons.user;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.user.PasswordHasher.HashMethod;

import org.junit.jupiter.api.Test;

class PasswordHasherTest {

  @Test
  void hashedPasswordChecksOnlyTheRightPassword() throws Exception {
    for (HashMethod vMethod : HashMethod.values()) {
      PasswordHasher vHasher = new PasswordHasher();
      vHasher.setMethodForDigest(vMethod);
      String vStored = vMethod.export(vHasher.digestPassword("s3cret pwd", null, 0L));
      String vStoredAgain = vMethod.export(vHasher.digestPassword("s3cret pwd", null, 0L));

      assertTrue(vStored.startsWith(vMethod.exportPrefix()));
      assertNotEquals(vStored, vStoredAgain, "each hash has its own salt");
      assertTrue(PasswordHasher.checkPassword("s3cret pwd", vStored));
      assertTrue(PasswordHasher.checkPassword("s3cret pwd", vStoredAgain));
      assertFalse(PasswordHasher.checkPassword("s3cret pwd ", vStored));
    }
  }
}
