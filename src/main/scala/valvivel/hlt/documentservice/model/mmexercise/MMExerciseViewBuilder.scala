package valvivel.hlt.documentservice.model.mmexercise

import valvivel.hlt.documentservice.annotation._

import scala.xml.Unparsed

class MMExerciseViewBuilder extends StringViewBuilder[MMExercise] {

  /**
   * @param inContent the exercise to render
   * @return HTML markup of the exercise viewer
   */
  override def apply(inContent: MMExercise): String =
    <div class="viewer">
      <div class="stimulus">{Unparsed(inContent.documentBody)}</div>
      <ol class="questions">
        {inContent.qa.map(q => <li class="question">{q.en.question}</li>)}
      </ol>
    </div>.toString()
}
