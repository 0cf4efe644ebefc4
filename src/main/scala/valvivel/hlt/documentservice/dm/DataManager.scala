package valvivel.hlt.documentservice.dm

import org.apache.logging.log4j.LogManager

/**
 * initialize and close do nothing by default, so implementations override only what they need.
 */
trait DataManager {

  /** Forces the data manager to initialize its database configuration
   * if such initialization has not already been done. May be called
   * multiple times with no harmful side effects.
   */
  def initialize: Unit = {}

  def close: Unit = {}

  // ------------------------------------------------------------
  // IDs
  // ------------------------------------------------------------

  protected def createId(idType: IdField.Value): Int

  /**
   * A number counted within one project, kept separately for each ProjectNumber kind.
   */
  protected def createProjNum(projId: Int, numType: ProjectNumber.Value): Int

  // ------------------------------------------------------------
  // Utility
  // ------------------------------------------------------------

  /** Clears the complete database.
    */
  def clearDB(): Unit

}

object DMLog {
  val log = LogManager.getLogger(classOf[DataManager])
}

object IdField extends Enumeration {
  /**
   * createId draws an id for one of these kinds.
   */
  val Document, Project, Revision, Exam, ExamExport, ExamExportDocument, Creator, Attachment = Value
}

object ProjectNumber extends Enumeration {
  val Doc, Exam = Value
}
