package valvivel.hlt.documentservice.model.mmexercise

import valvivel.hlt.documentservice.annotation.StringRenderedIdentityEditor

class MMExAnnotator extends StringRenderedIdentityEditor[MMExercise] {
  /**
    * Renders the exercise as an HTML form with one editable field per value.
    */
  override def buildEditor(inContent: MMExercise): String = {
    <div class="editor">
      <input type="hidden" name="onlyFA" id="onlyFA" value={scala.xml.Unparsed(inContent.onlyFA.toString)}/>
      <textarea class="edit-name" name="name" id="name">{inContent.name}</textarea>
      <textarea class="edit-content" name="documentBody" id="documentBody">{inContent.documentBody}</textarea>
      <ol class="questions"> {
        for {
          (q, idx) <- inContent.qa.zipWithIndex
        }
          yield
                <li class="question">
                  <p>{"Question #" + (idx + 1)}</p>
                  <p><i>English</i></p>
                  <textarea class="edit-question" name={s"qa[$idx].en.question"} id={s"qa[$idx].en.question"}>{q.en.question}</textarea>
                  <textarea class="edit-question" name={s"qa[$idx].en.answerKey"} id={s"qa[$idx].en.answerKey"}>{q.en.answerKey}</textarea>
                  <p><i>Foreign language</i></p>
                  <textarea class="edit-question" name={s"qa[$idx].fl.question"} id={s"qa[$idx].fl.question"}>{q.fl.question}</textarea>
                  <textarea class="edit-question" name={s"qa[$idx].fl.answerKey"} id={s"qa[$idx].fl.answerKey"}>{q.fl.answerKey}</textarea>
                </li>
      } </ol>
    </div>.toString()
  }

  /**
    * The identity editor returns the content as-is without modification
    *
    * @param inContent the annotatable doc content
    * @return inContent without modification
    */
  override def annotate(inContent: MMExercise): MMExercise = inContent
}
