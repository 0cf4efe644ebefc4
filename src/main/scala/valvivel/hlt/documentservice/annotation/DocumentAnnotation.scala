package valvivel.hlt.documentservice.annotation

import valvivel.hlt.documentservice.model.AnnotatableDocContent

// --------------------------------------------------------------------------------------------------------------
// General:
// --------------------------------------------------------------------------------------------------------------

/** A DocumentAnnotator transforms an input document content to an output content. The document may be
  * transformed to add annotations and/or to desensitize (by removing portions of the document), etc.
  */
trait DocumentAnnotator[I <: AnnotatableDocContent, O <: AnnotatableDocContent] {

  /** Gets or creates a (perhaps desensitized version of the) annotated version of the input document content.
    * The annotations will be *offsets into the returned instance's plain text*. (Note that this can be
    * confusing for desensitizers that remove text, as the annotation's text may not appear at the indicated
    * offset if some text before it has been removed.)
    */
  def annotate(in: I): O
}

/** A DocumentAnnotator that can also build editor data for a document.
  */
trait DocumentEditor[
  I <: AnnotatableDocContent,
  O <: AnnotatableDocContent,
  EditorType <: AnyRef
] extends DocumentAnnotator[I, O] {

  /** Builds the editor data for the given input document.
    */
  def buildEditor(sourceDoc: I): String
}

// --------------------------------------------------------------------------------------------------------------
// Identity versions:
// --------------------------------------------------------------------------------------------------------------

/** A variant on DocumentAnnotator that produces the same type, rather than a new type.
  */
trait IdentityAnnotator[IO <: AnnotatableDocContent] extends DocumentAnnotator[IO, IO]

/** A variant on DocumentEditor that produces the same document type, rather than a new type.
  */
trait IdentityEditor[
  IO <: AnnotatableDocContent,
  EditorType <: AnyRef
] extends DocumentEditor[IO, IO, EditorType]

// --------------------------------------------------------------------------------------------------------------
// String versions:
// --------------------------------------------------------------------------------------------------------------

/** A variant on DocumentEditor that produces string-rendered editor data
  */
trait StringRenderedDocumentEditor[
  I <: AnnotatableDocContent,
  O <: AnnotatableDocContent
] extends DocumentEditor[I, O, String]

/** A variant on IdentityEditor that produces string-rendered editor data
  */
trait StringRenderedIdentityEditor[
  IO <: AnnotatableDocContent
] extends IdentityEditor[IO, String]

// --------------------------------------------------------------------------------------------------------------
// Other common specializations:
// --------------------------------------------------------------------------------------------------------------

/** A functor that converts an annotatable document into a string
  */
trait StringViewBuilder[
  I <: AnnotatableDocContent
] extends (I => String)

/** A functor that converts an input document into an output document
  */
trait ViewBuilder[I <: AnnotatableDocContent, O <: AnyRef] extends (I => O)
