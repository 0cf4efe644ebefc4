package valvivel.hlt.documentservice.model.mmexercise

import valvivel.hlt.documentservice.annotation._

import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

import scala.xml.Unparsed

class MMExerciseViewBuilder extends StringViewBuilder[MMExercise] {

  /**
   * @param inContent the exercise to render
   * @return HTML markup of the exercise viewer; the body's markup is kept to jsoup's relaxed safelist
   */
  override def apply(inContent: MMExercise): String =
    <div class="viewer">
      <div class="stimulus">{Unparsed(Jsoup.clean(inContent.documentBody, Safelist.relaxed()))}</div>
      <ol class="questions">
        {inContent.qa.map(q => <li class="question">{q.en.question}</li>)}
      </ol>
    </div>.toString()
}
