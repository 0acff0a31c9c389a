package eu.velvevo.fw.pools;

import eu.velvevo.fw.mem.IMemoryOwner;
import eu.velvevo.fw.mem.MemoryMgr;

import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Ce pool de buffers (byte[] ou char[]) et de stringbuilder évite la création de
 * buffers dans des traitements critiques.<br>
 * Un nombre maximum d'instances et la taille des buffers ou le capacity des
 * stringbuilder sont limités statiquement afin d'éviter de trop grands
 * process. <br>
 * Ce pool implémente {@link IMemoryOwner}.
 * 
 * @see #freeBytes(byte[])
 * @see #freeChars(char[])
 * @see #freeStringBuilder(StringBuilder)
 * @see #freeStringWriter(StringWriter)
 */
public class PoolBuffers implements IMemoryOwner {

  /**
   * Cap on the entries kept in each pool list; a freed buffer that finds its list full is dropped
   * to the garbage collector. It is also read once, at class load, as the initial list capacity.
   */
  public static int sMaxBuffersEntries = 10;

  public static int sStringBufferInitCapacity = 32768; // 32ko

  /**
   * A pooled builder at the 32768 init capacity that grows once (32768*2+2 = 65538) is still
   * pooled on free; a second growth (131078) makes free drop it.
   */
  public static int sStringBufferMaxCapacity = 66000; // 64ko

  /**
   * Each list is guarded by synchronizing on the list itself, never on the class, so the pools do
   * not block one another.
   */
  private static ArrayList<char[]> sChars4096 = new ArrayList<>(sMaxBuffersEntries);

  private static ArrayList<char[]> sChars64k = new ArrayList<>(sMaxBuffersEntries);

  private static ArrayList<byte[]> sBytes4096 = new ArrayList<>(sMaxBuffersEntries);

  private static ArrayList<byte[]> sBytes64k = new ArrayList<>(sMaxBuffersEntries);

  private static ArrayList<StringBuilder> sStringBuilders = new ArrayList<>(sMaxBuffersEntries);

  private static ArrayList<StringWriter> sStringWriters = new ArrayList<>(sMaxBuffersEntries);

  static {
    // Registration runs at class load so MemoryMgr can later call freeMemory to trim the pools.
    MemoryMgr.registerMemoryOwner(new PoolBuffers());
  };

  /**
   * Récupère un byte[] de 64ko. Soit dans le pool soit créé à la volée
   */
  public static final byte[] popBytes64k() {
    // Pops from the end so removal does no shifting; the allocation of a new buffer happens
    // outside the lock.
    synchronized (sBytes64k) {
      if (sBytes64k.size() > 0) {
        return sBytes64k.remove(sBytes64k.size() - 1);
      }
    }
    // Créé un buffer de 64ko.
    return new byte[65536];
  }

  /**
   * Récupère un byte[] de 4ko. Soit dans le pool soit créé à la volée
   */
  public static final byte[] popBytes4096() {
    synchronized (sBytes4096) {
      if (sBytes4096.size() > 0) {
        return sBytes4096.remove(sBytes4096.size() - 1);
      }
    }
    // Créé un buffer de 4ko.
    return new byte[4096];
  }

  /**
   * Récupère un char[] de 64ko. Soit dans le pool soit créé à la volée
   */
  public static final char[] popChars64k() {
    synchronized (sChars64k) {
      if (sChars64k.size() > 0) {
        return sChars64k.remove(sChars64k.size() - 1);
      }
    }
    // Créé un buffer de 64ko.
    return new char[65536];
  }

  /**
   * Récupère un char[] de 4ko. Soit dans le pool soit créé à la volée
   */
  public static final char[] popChars4096() {
    synchronized (sChars4096) {
      if (sChars4096.size() > 0) {
        return sChars4096.remove(sChars4096.size() - 1);
      }
    }
    // Créé un buffer de 4ko.
    return new char[4096];
  }

  /**
   * Récupère un StringBuilder de capacity {@link #sStringBufferInitCapacity}.
   * Soit dans le pool soit créé à la volée
   */
  public static final StringBuilder popStringBuilder() {
    StringBuilder vResult;
    synchronized (sStringBuilders) {
      if (sStringBuilders.size() > 0) {
        // The builder is empty because freeStringBuilder clears it before pooling, but its
        // capacity may be anything below sStringBufferMaxCapacity.
        vResult = sStringBuilders.remove(sStringBuilders.size() - 1);
      } else {
        // Créé un StringBuilder de capacity sStringBufferInitCapacity.
        vResult = new StringBuilder(sStringBufferInitCapacity);
      }
    }
    return vResult;
  }

  /**
   * Récupère un StringWriter. Soit dans le pool soit créé à la volée
   */
  public static final StringWriter popStringWriter() {
    StringWriter vResult;
    synchronized (sStringWriters) {
      if (sStringWriters.size() > 0) {
        vResult = sStringWriters.remove(sStringWriters.size() - 1);
      } else {
        // Créé un StringWriter de capacity sStringBufferInitCapacity.
        vResult = new StringWriter(sStringBufferInitCapacity);
      }
    }
    return vResult;
  }


  /**
   * Libère un byte[] en le cachant dans le pool si il est de taille connue (4ko
   * ou 64ko).
   */
  public static final void freeBytes(byte[] pBytes) {
    if (pBytes == null) {
      return;
    }
    // Only exact lengths 65536 and 4096 are pooled; any other array is ignored. Contents are not
    // cleared, so a later pop can return old bytes.
    switch (pBytes.length) {
      case 65536:
        synchronized (sBytes64k) {
          if (sBytes64k.size() < sMaxBuffersEntries) {
            sBytes64k.add(pBytes);
          };
        }
        break;
      case 4096:
        synchronized (sBytes4096) {
          if (sBytes4096.size() < sMaxBuffersEntries) {
            sBytes4096.add(pBytes);
          };
        }
        break;
      default:
    }
  }

  /**
   * Libère un char[] en le cachant dans le pool si il est de taille connue (4ko
   * ou 64ko).
   */
  public static final void freeChars(char[] pChars) {
    if (pChars == null) {
      return;
    }
    switch (pChars.length) {
      case 65536:
        synchronized (sChars64k) {
          if (sChars64k.size() < sMaxBuffersEntries) {
            sChars64k.add(pChars);
          };
        }
        break;
      case 4096:
        synchronized (sChars4096) {
          if (sChars4096.size() < sMaxBuffersEntries) {
            sChars4096.add(pChars);
          };
        }
        break;
      default:
    }
  }

  /**
   * Libère un StringBuilder en le cachant dans le pool si sa capacity est
   * inférieure à {@link #sStringBufferMaxCapacity}.
   */
  public static final void freeStringBuilder(StringBuilder pStringBuilder) {
    if (pStringBuilder == null) {
      return;
    }
    // setLength(0) keeps the capacity, which is why the capacity check must come first to keep
    // oversized builders out of the pool.
    if (pStringBuilder.capacity() < sStringBufferMaxCapacity) {
      pStringBuilder.setLength(0);
      synchronized (sStringBuilders) {
        if (sStringBuilders.size() < sMaxBuffersEntries) {
          sStringBuilders.add(pStringBuilder);
        };
      }
    }
  }

  /**
   * Retourne la String associée au StringBuilder et libère le StringBuilder.
   */
  public static final String getStringAndFreeStringBuilder(StringBuilder pStringBuilder) {
    // toString must run before the free, since freeing clears the builder; the caller must not
    // touch pStringBuilder afterwards. A null argument throws here.
    String vResult = pStringBuilder.toString();
    freeStringBuilder(pStringBuilder);
    return vResult;
  }

  /**
   * Libère un StringWriter en le cachant dans le pool si sa capacity est
   * inférieure à {@link #sStringBufferMaxCapacity}.
   */
  public static final void freeStringWriter(StringWriter pStringWriter) {
    if (pStringWriter == null) {
      return;
    }
    if (pStringWriter.getBuffer().capacity() < sStringBufferMaxCapacity) {
      // Flush before clearing so nothing is written into the buffer after it is emptied.
      pStringWriter.flush();
      pStringWriter.getBuffer().setLength(0);
      synchronized (sStringWriters) {
        if (sStringWriters.size() < sMaxBuffersEntries) {
          sStringWriters.add(pStringWriter);
        };
      }
    }
  }

  @Override
  public long freeMemory(int pPriority) throws Exception {
    // Libère des buffers de 4ko, Stringbuilder et StringWriter suivant la priorité.
    // Le nombre de buffers conservés est fonction de la priorité.
    int vBuffersInPool = 10 - pPriority;
    long vResult = 0;
    // Calcul en bytes environ.
    synchronized (sBytes4096) {
      for (int i = sBytes4096.size() - 1; i >= vBuffersInPool; i--) {
        sBytes4096.remove(i);
        // Rough estimate per array of content plus object header; byte and char arrays use the
        // same figure.
        vResult = vResult + 4095 + 16;
      }
    }
    synchronized (sChars4096) {
      for (int i = sChars4096.size() - 1; i >= vBuffersInPool; i--) {
        sChars4096.remove(i);
        vResult = vResult + 4095 + 16;
      }
    }
    synchronized (sStringBuilders) {
      for (int i = sStringBuilders.size() - 1; i >= vBuffersInPool; i--) {
        StringBuilder vSB = sStringBuilders.remove(i);
        // Two bytes per char of capacity plus an approximate overhead for the builder object.
        vResult = vResult + 2 * vSB.capacity() + 30;
      }
    }
    synchronized (sStringWriters) {
      for (int i = sStringWriters.size() - 1; i >= vBuffersInPool; i--) {
        StringWriter vSW = sStringWriters.remove(i);
        vResult = vResult + 2 * vSW.getBuffer().capacity() + 45;
      }
    }
    return vResult;
  }

}
