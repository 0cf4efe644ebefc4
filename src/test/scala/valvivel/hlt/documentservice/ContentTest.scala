/*
 * Checks the HTML built from an MMExercise: the editor's form fields, the viewer's filtered body
 * with English-only questions, and the annotators' results.
 */
package valvivel.hlt.documentservice

import org.junit.Assert._
import org.junit.Test
import valvivel.hlt.documentservice.model.mmexercise._

class ContentTest {
  /**
   * The name and one English question hold characters that HTML must escape.
   */
  private val exercise = MMExercise("Weather <1>", "<p>It is <b>sunny</b></p>",
    List(BilingualQA("q1", QA("¿Qué?", "Sol"), QA("What & why?", "Sun")), BilingualQA("q2", QA("¿Llueve?", "No"), QA("Rain?", "No"))),
    onlyFA = true)

  @Test def editorHasOneNumberedItemPerQuestionWithEscapedText(): Unit = {
    val annotator = new MMExAnnotator()
    val html = annotator.buildEditor(exercise)
    assertEquals(2, "<li class=\"question\">".r.findAllIn(html).size)
    assertTrue(html.contains("<p>Question #2</p>"))
    // Field names index questions from 0 while labels count from 1, so the second question is
    // qa[1] under Question #2.
    assertTrue(html.contains("""name="qa[1].fl.answerKey" id="qa[1].fl.answerKey">No</textarea>"""))
    assertTrue(html.contains("""name="qa[0].en.question" id="qa[0].en.question">What &amp; why?</textarea>"""))
    assertTrue(html.contains(""">Weather &lt;1&gt;</textarea>"""))
    assertTrue(html.contains(""">&lt;p&gt;It is &lt;b&gt;sunny&lt;/b&gt;&lt;/p&gt;</textarea>"""))
    assertTrue(html.contains("""name="onlyFA" id="onlyFA" value="true""""))
    // The editor's annotate returns its argument itself, not a copy.
    assertSame(exercise, annotator.annotate(exercise))
  }

  @Test def viewerRendersTheBodyAndEachEnglishQuestion(): Unit = {
    val html = new MMExerciseViewBuilder()(exercise)
    assertTrue(html.contains("""<div class="stimulus"><p>It is <b>sunny</b></p></div>"""))
    assertTrue(html.contains("""<li class="question">What &amp; why?</li><li class="question">Rain?</li>"""))
    assertFalse(html.contains("Llueve"))
    // An onclick attribute and a script element are dropped from the body while the p and b markup
    // stays.
    val scripted = new MMExerciseViewBuilder()(exercise.copy(documentBody = "<p onclick=\"x()\">It is <b>sunny</b><script>x()</script></p>"))
    assertTrue(scripted, scripted.contains("""<div class="stimulus"><p>It is <b>sunny</b></p></div>"""))
  }

  @Test def autoILRAnnotatorWrapsAtLevelOne(): Unit = {
    assertEquals(LeveledDocument(exercise, 1), new AutoILRAnnotator().annotate(exercise))
  }
}
