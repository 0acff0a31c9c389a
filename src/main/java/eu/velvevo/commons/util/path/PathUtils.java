package eu.velvevo.commons.util.path;

import eu.velvevo.fw.util.lang.TunneledException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Aides sur les java.nio.file.Path : suppression et copie recursives (y compris entre systemes de
 * fichiers differents, un zip vers le disque par exemple), et ecriture d'un chemin en forme
 * portable, noms separes par '/'.
 */
public class PathUtils {

  /**
   * Supprime le fichier, ou le repertoire et tout son contenu. Un chemin absent n'est pas une
   * erreur. Les liens symboliques sont supprimes sans suivre leur cible.
   */
  public static void deletePath(Path pPath) throws IOException {
    // NOFOLLOW_LINKS makes a dangling symbolic link count as present, so it is still deleted.
    if (!Files.exists(pPath, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    // walkFileTree does not follow links by default, so a link to a directory is visited as a file
    // and only the link is removed.
    Files.walkFileTree(pPath, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) throws IOException {
        Files.delete(pFile);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path pDir, IOException pExc) throws IOException {
        // A directory whose listing failed is not deleted: the error is rethrown and the walk
        // stops.
        if (pExc != null) {
          throw pExc;
        }
        // Runs after all the entries have been visited, so the directory is already empty here.
        Files.delete(pDir);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * Comme deletePath(Path), sans exception controlee. Si pThrowErrors est faux, les erreurs sont
   * ignorees et tout ce qui peut etre supprime l'est (nettoyage apres un echec par exemple). Sinon
   * la premiere erreur est relancee dans une TunneledException.
   */
  public static void deletePath(Path pPath, boolean pThrowErrors) {
    if (pThrowErrors) {
      try {
        deletePath(pPath);
      } catch (IOException e) {
        throw TunneledException.wrap(e);
      }
      return;
    }
    if (!Files.exists(pPath, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    try {
      Files.walkFileTree(pPath, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) {
          xTryDelete(pFile);
          return FileVisitResult.CONTINUE;
        }

        // The default implementation rethrows; overriding it lets the walk go on past an
        // unreadable entry.
        @Override
        public FileVisitResult visitFileFailed(Path pFile, IOException pExc) {
          xTryDelete(pFile);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path pDir, IOException pExc) {
          // Tried even if some children could not be deleted; the delete then fails silently and
          // the directory stays.
          xTryDelete(pDir);
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      // Le visiteur ne leve rien : erreurs ignorees a la demande de l'appelant.
    }
  }

  /**
   * Copie le fichier, ou le repertoire et tout son contenu, vers pTarget (qui prend ce nom). Les
   * fichiers existants sont remplaces. La source et la cible peuvent etre sur des systemes de
   * fichiers differents.
   */
  public static void copyPath(Path pSource, Path pTarget) throws IOException {
    // A non-directory is copied alone. REPLACE_EXISTING overwrites a file at pTarget but still
    // fails on a non-empty directory there.
    if (!Files.isDirectory(pSource)) {
      Files.copy(pSource, pTarget, StandardCopyOption.REPLACE_EXISTING);
      return;
    }
    Files.walkFileTree(pSource, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path pDir, BasicFileAttributes pAttrs) throws IOException {
        // Runs before the directory's files are copied. For pSource itself the relative path is
        // empty, so pTarget itself is created.
        Files.createDirectories(xResolve(pTarget, pSource.relativize(pDir)));
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path pFile, BasicFileAttributes pAttrs) throws IOException {
        // The relative path belongs to the source's provider, so xResolve rebuilds it under
        // pTarget.
        Files.copy(pFile, xResolve(pTarget, pSource.relativize(pFile)), StandardCopyOption.REPLACE_EXISTING);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * Ecrit les noms de pPath separes par '/' (sans la racine ni '/' initial) : "a/b/c" quel que
   * soit le separateur du systeme de fichiers.
   */
  public static StringBuilder toPathFormat(Path pPath, StringBuilder pSb) {
    // getNameCount excludes the root, so "/a/b" and "C:\a\b" both give "a/b".
    for (int i = 0; i < pPath.getNameCount(); i++) {
      if (i > 0) {
        pSb.append('/');
      }
      pSb.append(pPath.getName(i).toString());
    }
    return pSb;
  }

  /**
   * Comme toPathFormat, mais chaque nom est encode pour un segment de chemin d'URL (RFC 3986) :
   * les caracteres hors de [A-Za-z0-9-._~!$&'()*+,;=:@] sont ecrits en %XX de leurs octets UTF-8,
   * "a b/c%d" donne "a%20b/c%25d".
   */
  public static StringBuilder toUrlFormat(Path pPath, StringBuilder pSb) {
    for (int i = 0; i < pPath.getNameCount(); i++) {
      if (i > 0) {
        pSb.append('/');
      }
      xAppendUrlSegment(pPath.getName(i).toString(), pSb);
    }
    return pSb;
  }

  /**
   * Percent-encodes a single name; the characters kept as they are are listed in toUrlFormat.
   */
  protected static void xAppendUrlSegment(String pName, StringBuilder pSb) {
    for (byte vByte : pName.getBytes(StandardCharsets.UTF_8)) {
      // Masked because Java bytes are signed: 'é' gives bytes C3 A9 and is written "%C3%A9", not
      // negative values.
      int vC = vByte & 0xFF;
      // The kept set is ASCII only, so bytes 0x80 to 0xFF are always encoded.
      if ((vC >= 'a' && vC <= 'z') || (vC >= 'A' && vC <= 'Z') || (vC >= '0' && vC <= '9') || "-._~!$&'()*+,;=:@".indexOf(vC) >= 0) {
        pSb.append((char) vC);
      } else {
        // forDigit gives lowercase, so it is upper-cased here: a space (0x20) gives "%20" and 0xAB
        // gives "%AB".
        pSb.append('%').append(Character.toUpperCase(Character.forDigit(vC >> 4, 16))).append(Character.toUpperCase(Character.forDigit(vC & 0xF, 16)));
      }
    }
  }

  /**
   * Resout un chemin relatif d'un autre systeme de fichiers nom par nom, car Path.resolve(Path)
   * n'accepte que des chemins du meme fournisseur.
   */
  protected static Path xResolve(Path pBase, Path pRelative) {
    Path vResult = pBase;
    for (int i = 0; i < pRelative.getNameCount(); i++) {
      String vName = pRelative.getName(i).toString();
      // The source relativized against itself gives one empty name. Skipping it returns pBase
      // unchanged.
      if (!vName.isEmpty()) {
        vResult = vResult.resolve(vName);
      }
    }
    return vResult;
  }

  protected static void xTryDelete(Path pPath) {
    try {
      Files.deleteIfExists(pPath);
    } catch (IOException e) {
      // Ignore : voir deletePath(Path, boolean).
    }
  }
}
