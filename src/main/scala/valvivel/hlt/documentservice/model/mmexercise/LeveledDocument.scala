package valvivel.hlt.documentservice.model.mmexercise

import valvivel.hlt.documentservice.model.AnnotatableDocContent

/**
  * Some annotation to add related to scoring difficulty
  */

case class LeveledDocument(content: AnnotatableDocContent, level: Int) extends AnnotatableDocContent
