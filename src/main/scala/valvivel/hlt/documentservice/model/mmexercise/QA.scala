/*
 * One question with its answer key, both kept as plain strings.
 */
package valvivel.hlt.documentservice.model.mmexercise

case class QA(question: String, answerKey: String)
