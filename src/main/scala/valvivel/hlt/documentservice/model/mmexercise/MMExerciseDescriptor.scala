/*
 * Carries an exercise's name, body and onlyFA flag without any question pairs.
 */
package valvivel.hlt.documentservice.model.mmexercise

import valvivel.hlt.documentservice.model.AnnotatableDocContent

case class MMExerciseDescriptor(name: String, documentBody: String, onlyFA: Boolean) extends AnnotatableDocContent
