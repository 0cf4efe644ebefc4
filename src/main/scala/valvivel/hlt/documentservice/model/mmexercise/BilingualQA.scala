/*
 * Groups one named question/answer item in two versions, fl and en.
 */
package valvivel.hlt.documentservice.model.mmexercise

case class BilingualQA(name: String, fl: QA, en: QA)
