/*
 * Turns any annotatable content into a LeveledDocument, wrapping the input unchanged and giving it
 * the same level whatever the content holds.
 */
package valvivel.hlt.documentservice.model.mmexercise

import valvivel.hlt.documentservice.annotation.DocumentAnnotator
import valvivel.hlt.documentservice.model.AnnotatableDocContent

class AutoILRAnnotator extends DocumentAnnotator[AnnotatableDocContent, LeveledDocument] {
  /**
    * Wraps the content with a fixed level of 1.
    */
  override def annotate(inContent: AnnotatableDocContent): LeveledDocument = {
    LeveledDocument(inContent, 1)
  }
}
