/*
 * Writes and reads exam export documents in the "exam_export_documents" collection, giving each
 * inserted batch a contiguous block of ids claimed from the IdField.ExamExportDocument counter.
 * Finds and counts filter by exportId, and optionally docId, through dService's active-record
 * helpers. Removal by export ids is handed to dService.doRemove and is invoked by
 * MongoExamExportDM after it removes the parent exports.
 */
package valvivel.hlt.documentservice.mongo

import com.mongodb.{BasicDBObject, BasicDBObjectBuilder, DBCollection, DBObject}
import valvivel.hlt.documentservice.dm._
import valvivel.hlt.documentservice.model._
import org.apache.logging.log4j.LogManager

import scala.collection.mutable.ArrayBuffer

class MongoExamExportDocumentDM(val parentService: MongoDocumentService) extends MongoDM(parentService) with ExamExportDocumentDM {

  def examExportDocsC: DBCollection = dService.db.getCollection("exam_export_documents")
  def examExportDocsDC = dService.database.getCollection("exam_export_documents")

  override def clearDB() = {
    examExportDocsDC.drop()
  }

  private def toExamExportDocument(mongoObj: DBObject): DDExamExportDocument =
    serializer.deserialize[DDExamExportDocument](mongoObj.toJSON)

  override def createExamExportDocuments(docs: Seq[DDExamExportDocument]): Int = {

    val numInserts = docs.length
    // claimIds returns the last id of a block of numInserts ids; for 3 docs and a returned lastId
    // of 10, initialId is 7 and the documents get _id 8, 9 and 10.
    val lastId:Int = claimIds(IdField.ExamExportDocument, numInserts)
    val initialId:Int = lastId - numInserts

    // assign the claimed block of ids, ending at lastId
    val mapped = docs.zipWithIndex.map { case (doc, i) =>
      val dbo = toDBObject(serializer.serialize(doc))
      // Any _id produced by serialization is overwritten with the claimed id.
      dbo.put("_id", initialId + i + 1)
      dbo
    }

    examExportDocsC ++= mapped
    numInserts
  }

  override def findExamExportDocument(id: Int): Option[DDExamExportDocument] = {
    val query = dService.addActive(new BasicDBObject("_id", id))
    Option(examExportDocsC.findOne(query))
      .flatMap(jsonVal => Option(toExamExportDocument(jsonVal)))
  }

  override def findExamExportDocuments(exportId: Int, docId: Int): Seq[DDExamExportDocument] = {
    val query = dService.addActive(
      BasicDBObjectBuilder.start()
        .add("exportId", exportId)
        .add("docId", docId)
        .get())

    val ret = new ArrayBuffer[DDExamExportDocument]
    MEEDDMLog.log.info(s"findExamExportDocuments: paged find with query $query")

    // Both exportId and docId must match; results come in dService.defaultIdSort order and the
    // cursor is closed after copying.
    val dbCur = examExportDocsC.find(query).sort(dService.defaultIdSort)
    dbCur.foreach(jsonObj => ret += toExamExportDocument(jsonObj))
    dbCur.close()
    ret
  }

  override def findExamExportDocuments(exportId: Int, opts: DDFindOptions): Seq[DDExamExportDocument] = {
    findWithOptions[DDExamExportDocument](classOf[DDExamExportDocument], examExportDocsC, new BasicDBObject("exportId", exportId), opts)
  }

  override def getCount(): Long = examExportDocsC.count(dService.toActiveQueryObj("{}"))

  override def getCount(exportId: Int): Long = getCount(exportId, "{}")

  override def getCount(exportId: Int, query: String): Long = {
    val q = dService.toActiveQueryObj(query)
    // put replaces any exportId given in the query string, so the count is always limited to this
    // export.
    q.put("exportId", exportId)
    examExportDocsC.count(q)
  }

  protected[mongo] def removeExamExportDocuments(exportIds: Seq[Integer], removerId: Int, comment: String): Unit = {
    MEEDDMLog.log.info(s"DB Operation: Deleting exam export documents: exportIds=$exportIds")
    // Documents are matched by their exportId field against the given export ids.
    dService.doRemove(exportIds, removerId, comment, examExportDocsC, "exportId", new BasicDBObject())
  }
}

object MEEDDMLog {
  val log = LogManager.getLogger(classOf[MongoExamExportDocumentDM])
}
