/*
 * Stores and reads exam export records in the "exam_exports" collection, serializing each
 * DDExamExport through the shared serializer and reading stored objects back through their JSON
 * form. Finds and counts wrap their filters with dService's active-record helpers, and removing
 * exports by exam also removes their documents through dService.myExamExportDocumentDM.
 */
package valvivel.hlt.documentservice.mongo

import com.mongodb.{BasicDBObject, DBCollection, DBObject}
import valvivel.hlt.documentservice.dm._
import valvivel.hlt.documentservice.model._
import org.apache.logging.log4j.LogManager

import scala.collection.mutable.ArrayBuffer

class MongoExamExportDM(val parentService: MongoDocumentService) extends MongoDM(parentService) with ExamExportDM {

  /**
   * Two handles on one collection name: this DBCollection from dService.db serves writes, finds
   * and counts, while examExportDC from dService.database is used only for the foreign-key id
   * lookup.
   */
  def examExportC: DBCollection = dService.db.getCollection("exam_exports")
  def examExportDC = dService.database.getCollection("exam_exports")

  override def clearDB() = {
    examExportC.drop()
  }

  private def toExamExport(mongoObj: DBObject): DDExamExport =
    serializer.deserialize[DDExamExport](mongoObj.toJSON)

  override protected def addExamExport(examExport: DDExamExport): DDExamExport = {
    MEEDMLog.log.info(s"DB Operation: Start add exam export: examId=${examExport.examId} ID=${examExport._id}")
    examExportC += serializer.serialize(examExport)
    MEEDMLog.log.info(s"DB Operation: Done with add exam export: examId=${examExport.examId} ID=${examExport._id}")
    examExport
  }

  override def findExamExport(id: Int): Option[DDExamExport] = {
    val query = dService.addActive(new BasicDBObject("_id", id))
    // The first Option turns a null from findOne into None, and the second does the same for a
    // null deserialization result.
    Option(examExportC.findOne(query))
      .flatMap(jsonVal => Option(toExamExport(jsonVal)))
  }

  override def findExamExports(examId: Int): Seq[DDExamExport] = {
    val query: DBObject = dService.addActive(new BasicDBObject("examId", examId))
    val ret = new ArrayBuffer[DDExamExport]
    // Results come in dService.defaultIdSort order, and the cursor is closed once every row is in
    // the buffer.
    val dbCur = examExportC.find(query).sort(dService.defaultIdSort)
    dbCur.foreach(jsonObj => ret += toExamExport(jsonObj))
    dbCur.close()
    ret
  }

  override def findExamExports(examId: Int, opts: DDFindOptions): Seq[DDExamExport] = {
    findWithOptions[DDExamExport](classOf[DDExamExport], examExportC, new BasicDBObject("examId", examId), opts)
  }

  override def getCount(): Long = examExportC.count(dService.toActiveQueryObj("{}"))

  override def getCount(examId: Int): Long = getCount(examId, "{}")

  // read only
  override def getCount(examId: Int, query: String): Long = {
    // Both the parsed query string and the examId filter go to toActiveQueryObj, so
    // getCount(examId) with "{}" counts all active exports of that exam.
    val q = dService.toActiveQueryObj(toDBObject(query), new BasicDBObject("examId", examId))
    examExportC.count(q)
  }

  protected[mongo] def removeExamExports(examIds: Seq[Integer], removerId: Int, comment: String): Unit = {
    MEEDMLog.log.info(s"DB Operation: Deleting exam exports: examIds=$examIds")
    // Export ids are gathered before removal so the document cascade targets these exams' exports;
    // when none match, neither removal runs.
    val exportIds: Seq[Integer] = getIDsForForeignKeys(examIds, "examId", examExportDC)
    if (exportIds.size > 0) {
      dService.doRemove(examIds, removerId, comment, examExportC, "examId", new BasicDBObject())
      dService.myExamExportDocumentDM.removeExamExportDocuments(exportIds, removerId, comment)
    }
  }
}

object MEEDMLog {
  val log = LogManager.getLogger(classOf[MongoExamExportDM])
}
