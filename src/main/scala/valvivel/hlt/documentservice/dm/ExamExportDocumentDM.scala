/*
 * Declares the storage operations for exam export documents: bulk create, lookup by id, by export
 * and document id or by find options, and three counts. The j-prefixed methods adapt these for
 * Java callers by converting java.util lists and unwrapping Option results, and they delegate to
 * the same abstract methods, so implementations only provide the Scala versions.
 */
package valvivel.hlt.documentservice.dm

import scala.collection.JavaConverters.asScalaBufferConverter
import scala.collection.JavaConverters.seqAsJavaListConverter

import valvivel.hlt.documentservice.model.DDExamExportDocument
import valvivel.hlt.documentservice.model.DDFindOptions

trait ExamExportDocumentDM extends DataManager {
  def createExamExportDocuments(docs: Seq[DDExamExportDocument]): Int
  def findExamExportDocument(id: Int): Option[DDExamExportDocument]
  def findExamExportDocuments(exportId: Int, docId: Int): Seq[DDExamExportDocument]
  def findExamExportDocuments(exportId: Int, spec: DDFindOptions): Seq[DDExamExportDocument]
  def getCount(): Long
  def getCount(exportId: Int): Long
  def getCount(exportId: Int, query: String): Long

  /**
    * <p>Versions below take and return java.util collections
    * instead of Scala ones.</p>
    */
  def jCreateExamExportDocuments(docs: java.util.List[DDExamExportDocument]): Int = createExamExportDocuments(docs.asScala)
  /**
   * A missing document comes back as null instead of None, so Java callers must null-check the
   * result.
   */
  def jFindExamExportDocument(id: Int): DDExamExportDocument = findExamExportDocument(id).getOrElse(null)
  def jFindExamExportDocuments(exportId: Int, docId: Int): java.util.List[DDExamExportDocument] = findExamExportDocuments(exportId, docId).asJava
  def jFindExamExportDocuments(exportId: Int, opts: DDFindOptions): java.util.List[DDExamExportDocument] = findExamExportDocuments(exportId, opts).asJava
}
