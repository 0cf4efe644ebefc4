/*
 * An exercise's name, body text, ordered bilingual question pairs and onlyFA flag.
 */
package valvivel.hlt.documentservice.model.mmexercise

import valvivel.hlt.documentservice.model.AnnotatableDocContent

case class MMExercise(name: String, documentBody: String, qa: List[BilingualQA], onlyFA: Boolean) extends AnnotatableDocContent
