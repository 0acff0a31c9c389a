package eu.velvevo.core.service.spellcheck;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The spell checker service asked for a language that LanguageTool doesn't know: the result carries
 * the failure, and no entry.
 */
class SvcSpellcheckerTest {

  @Test
  void unknownLanguageGivesAFailure() {
    ISpellPara vPara = () -> "Un texte.";
    // "zz" is a language LanguageTool doesn't know: the failure is carried by the result, and
    // nothing is thrown.
    ISpellchecker.ISpellResult vResult = new SvcSpellchecker().spellcheck(List.of(vPara), "zz");
    assertNotNull(vResult.getFailure());
    assertFalse(vResult.iterator().hasNext());
  }
}
