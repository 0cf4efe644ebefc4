package valvivel.hlt.documentservice.dm

import java.util.Date

import scala.collection.JavaConverters._
import valvivel.hlt.documentservice.model.DDExamExport
import valvivel.hlt.documentservice.model.DDFindOptions

/**
 * Unlike attachments and exams, an export's id is supplied by the caller and not drawn from
 * createId.
 */
trait ExamExportDM extends DataManager {

  def createExamExport(
    examId:       Int,
    exportId:     Int,
    creatorId:    Int,
    exportDetail: AnyRef
  ): DDExamExport = {
    val createTime = new Date()
    // An export starts active and records only its creation. It has no updater or version fields.
    val examExport = new DDExamExport(examId, exportId, createTime, creatorId, exportDetail, true)
    addExamExport(examExport)
  }

  protected def addExamExport(examExport: DDExamExport): DDExamExport

  /**
    * @return The exam export with the given id, or None if the id is not found.
    */
  def findExamExport(id: Int): Option[DDExamExport]

  /**
    * @return The exports of this exam.
    */
  def findExamExports(examId: Int): Seq[DDExamExport]

  /**
    * @return The exports of this exam.
    */
  def findExamExports(examId: Int, spec: DDFindOptions): Seq[DDExamExport]

  /**
    * @return The number of exam exports.
    */
  def getCount(): Long

  /**
    * @return The number of exam exports for this exam.
    */
  def getCount(examId: Int): Long

  /** @return The number of exam exports for this exam that match the query.
    */
  def getCount(examId: Int, query: String): Long

  // ------------------------------------------------------------
  // Java-friendly signatures
  // ------------------------------------------------------------

  def jFindExamExport(id: Int): DDExamExport = findExamExport(id).getOrElse(null)

  def jFindExamExports(examId: Int): java.util.List[DDExamExport] = {
    findExamExports(examId).asJava
  }

  def jFindExamExports(examId: Int, opts: DDFindOptions): java.util.List[DDExamExport] = {
    findExamExports(examId, opts).asJava
  }
}
