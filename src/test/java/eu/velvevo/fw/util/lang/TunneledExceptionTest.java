/*
 * Checks TunneledException.wrap on three kinds of input: a checked exception comes back wrapped,
 * with itself as the cause; a runtime exception comes back unchanged; an Error is thrown rather
 * than returned.
 */
package eu.velvevo.fw.util.lang;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class TunneledExceptionTest {

  @Test
  void wrapTunnelsCheckedOnly() {
    IOException vChecked = new IOException("disk");
    RuntimeException vWrapped = TunneledException.wrap(vChecked);
    assertTrue(vWrapped instanceof TunneledException);
    assertSame(vChecked, vWrapped.getCause());

    IllegalStateException vRuntime = new IllegalStateException();
    assertSame(vRuntime, TunneledException.wrap(vRuntime));

    StackOverflowError vError = new StackOverflowError();
    assertSame(vError, assertThrows(StackOverflowError.class, () -> TunneledException.wrap(vError)));
  }
}
