/*
 * Stores and queries attachment records in the "attachments" collection, each tied to an area by
 * its areaTypename and areaId fields. Attachments are serialized by the inherited serializer,
 * written to the collection, and read back by deserializing each document's JSON. Most reads are
 * filtered to active records through dService.addActive or dService.toActiveQueryObj. Updates use
 * optimistic concurrency: a write only lands when the stored updateTime still equals the caller's,
 * and a miss is retried after a pause. Removal goes through dService.doRemove, and copying re-adds
 * each source record under a fresh id.
 */
package valvivel.hlt.documentservice.mongo

import java.util.Date

import com.mongodb.util.JSON
import com.mongodb.{BasicDBList, BasicDBObject, BasicDBObjectBuilder, DBObject}
import valvivel.hlt.documentservice.dm.{AttachmentDM, IdField}
import valvivel.hlt.documentservice.model.{DDAttachment, DDFindOptions}
import org.apache.logging.log4j.LogManager
import org.bson.Document

import scala.collection.Map
import scala.collection.mutable.ArrayBuffer

class MongoAttachmentDM(val parentService: MongoDocumentService)
  extends MongoDM(parentService) with AttachmentDM {

  import MADMLog._

  val projArea = "Project"
  val examArea = "Exam"

  // Get the collection
  def attachmentC = dService.db.getCollection("attachments")

  /**
   * A second handle to the same collection name, taken from dService.database; it is used only to
   * drop the collection and for the foreign-key id lookups.
   */
  def attachmentDC = dService.database.getCollection("attachments")

  /**
   * Drops the whole collection, inactive records included.
   */
  override def clearDB(): Unit = {
    attachmentDC.drop()
  }

  /**
   * Inserts without checking for an existing record and returns the caller's own instance, not a
   * re-read of the stored document.
   */
  override protected def doAddAttachment(attachment: DDAttachment) = {
    log.info("DB Operation: Start add attachment: name=" + attachment.name + " ID=" + attachment._id)
      attachmentC += serializer.serialize(attachment)
      log.info(s"DB Operation: Done with add attachment: name=${attachment.name} ID=${attachment._id}")
      attachment
  }

  /**
    * Stores a full version of the given attachment.
    *
    * @param attachment attachment to store
    * @return version of the attachment after update, or null if the attachment could not be updated
    */
  override protected def doStoreAttachment(attachment: DDAttachment, lastUpdateTime: Date):
  DDAttachment = {
    log.info("DB Operation: Store Attachment: name=" + attachment.name + " ID=" + attachment._id)
    val serializedAttachment = serializer.serialize(attachment)
    log.info("DB Operation: Start update Attachment: name=" + attachment.name + " ID=" + attachment._id)
    val updateTime = serializer.formatDate(lastUpdateTime)
    // The match needs the same id, an active record and a stored updateTime equal to the caller's
    // formatted lastUpdateTime. If another writer has changed updateTime, nothing matches and
    // findAndModify returns null.
    val query: DBObject = BasicDBObjectBuilder.start.add("_id", attachment._id)
      .add("active", true)
      .add("updateTime", updateTime)
      .get

    // returnNew makes the result the document after the update, and upsert false means a missed
    // match never inserts a new record.
    val returnNew: Boolean = true
    val upsert: Boolean = false
    val remove: Boolean = false
    val fields:DBObject = null
    val sort:DBObject = null

    log.info("DB Operation: Store attachment: Query: " + JSON.serialize(query))
    // 0 to retryCount is inclusive, so retryCount 3 gives 4 attempts, with a sleep after every
    // failed one, the last included. The query stays the same on each attempt.
    for (i <- 0 to dService.retryCount) {
      // The full serialized attachment is passed as the update document.
      val result = attachmentC.findAndModify(query, fields, sort, remove, toDBObject(serializedAttachment), returnNew, upsert)
      if (result != null) {
        log.info("DB Operation: Done with update attachment: name=" + attachment.name + " ID=" + attachment._id)
        return toAttachment(result)
      }
      log.info("DB Operation: attachment update attempt with query=" + query + " failed " + i + " times. Sleeping for " + dService.retryPauseMS)
      Thread.sleep(dService.retryPauseMS)
    }
    log.info("DB Operation: attachment update attempt failed! query=" + query)
    // Reached only when every attempt matched nothing.
    null
  }

  private def toAttachment(mongoObj: DBObject):DDAttachment = {
    // Goes through JSON text, so the stored document must match the serializer's format.
    serializer.deserialize[DDAttachment](mongoObj.toJSON)
  }

  private def makeQuery(areaTypename:String, areaId: Int):DBObject = {
    // Exact match on the area type and a single area id, limited to active records.
    val q = dService.addActive(BasicDBObjectBuilder.start("areaTypename", areaTypename).add("areaId", areaId).get)
    log.info("DB Operation: Query: "+q)
    q
  }

  /**
   * Builds an $in filter on areaId, so an empty areaIds list matches nothing.
   */
  private def makeQuery(areaTypename:String, areaIds: Seq[Integer]):DBObject = {
    val idDBList = new BasicDBList
    areaIds.foreach(idDBList.add(_))
    val q = dService.addActive(BasicDBObjectBuilder.start("areaTypename", areaTypename).push("areaId").add("$in", idDBList).get)
    log.info("DB Operation: Query: "+q)
    q
  }

  override def findAttachment(id: Int): Option[DDAttachment] = {
    val query = dService.addActive(new BasicDBObject("_id", id))
    log.info("DB Operation: Query: " + query)
    // findOne returns null when nothing matches, and Option turns that into None.
    val jsonOObj = Option(attachmentC.findOne(query))
    jsonOObj match {
      case Some(jsonVal) => Option(toAttachment(jsonVal))
      case None => None
    }
  }

  override def findAttachments(areaTypename:String, areaId:Int): Seq[DDAttachment] = {
    val ret = new ArrayBuffer[DDAttachment]
    // Results come back in dService.defaultIdSort order, and the cursor is closed once all of them
    // are collected.
    val dbCur = attachmentC.find(makeQuery(areaTypename, areaId)).sort(dService.defaultIdSort)
    cursor2iterator(dbCur).foreach(jsonObj => ret += toAttachment(jsonObj))
    dbCur.close()
    ret
  }

  override def findAttachments(areaTypename:String, areaId: Int, opts: DDFindOptions): Seq[DDAttachment] =
    findWithOptions(classOf[DDAttachment], attachmentC, makeQuery(areaTypename,areaId), opts)

  override def findAttachments(areaTypename:String, areaIds: Seq[Integer], opts: DDFindOptions): Seq[DDAttachment] =
    findWithOptions(classOf[DDAttachment], attachmentC, makeQuery(areaTypename, areaIds), opts)

  override def findIDNamePairs(areaTypename:String, areaIds: Seq[Integer], opts: DDFindOptions): Map[Integer, String] =
    findIDNamePairs(attachmentC, makeQuery(areaTypename, areaIds), opts)

  override def getCount(): Int =
    // Counts active records across every area.
    attachmentC.count(dService.toActiveQueryObj("{}")).toInt

  override def getCount(areaTypename:String, areaId: Int): Int =
    getCount(areaTypename, areaId, "{}")

  override def getCount(areaTypename:String, areaId: Int, query: String): Int = {
    // The caller's JSON filter string is combined with the area query, and the two-argument
    // overload passes "{}" so that only the area filter applies.
    val q = dService.toActiveQueryObj(toDBObject(query), makeQuery(areaTypename, areaId))
    attachmentC.count(q).toInt
  }

  def getCount(areaTypename:String, areaIds: Seq[Integer], query: String): Int = {
    val q = dService.toActiveQueryObj(toDBObject(query), makeQuery(areaTypename, areaIds))
    attachmentC.count(q).toInt
  }

  /**
   * Returns the one removed id, or -1 when doRemove reports zero ids or more than one.
   */
  override def removeAttachment(areaTypename:String, areaId:Int,
                       attId:Int, removerId:Int, comment:String):Int = {
    val result = removeAttachments(areaTypename, areaId, Seq(attId), removerId, comment)
    if (result.size == 1) {
      return result(0)
    }
    -1
  }

  override def removeAttachments(areaTypename:String, areaId: Int,
                        attIds: Seq[Integer],
                        removerId: Int, comment: String):Seq[Integer] = {
    log.info("DB Operation: Deleting Attachments: IDs=" + attIds)
    // The area filter goes to doRemove as the base query, so the given ids are only looked for
    // within this area.
    val qBase: DBObject = BasicDBObjectBuilder.start("areaTypename", areaTypename).add("areaId", areaId).get()
    dService.doRemove(attIds, removerId, comment, attachmentC, "_id", qBase)
  }

  /**
    * Removes all attachments of the given areas.
    *
    * @param areaTypename Type of area were are deleting attachments from (Project, Exam, etc.)
    * @param areaIds          IDs of areas whose attachments we're deleting
    * @param removerId    id of user doing the removing
    * @param comment      comment on why we're removing
    */
  protected[mongo] def removeAttachments(areaTypename:String, areaIds: Seq[Integer], removerId: Int, comment: String): Unit = {
    log.info("DB Operation: Deleting all project attachments: project ID=" + areaIds)
    // attIds only decides whether doRemove runs at all. The removal itself keys on areaId, using
    // areaIds and the area type filter.
    val attIds = getIDsForForeignKeys(areaIds, "areaId", attachmentDC)
    if (attIds.size > 0) {
      dService.doRemove(areaIds, removerId, comment, attachmentC, "areaId", new BasicDBObject("areaTypename", areaTypename))
    }
  }

  /**
   * Copies every attachment of the given type from origAreaId to destAreaId and keeps going after
   * a failed copy. Returns true only if every copy returned an id of 0 or more, and also when
   * there was nothing to copy.
   */
  protected[mongo] def copyAllAttachments(areaTypename:String, origAreaId: Int, destAreaId: Int, copyUserId: Int):Boolean = {

    var success = true
    val attachIds = getIDsForForeignKeys(Seq(origAreaId), "areaId", attachmentDC, Some(new Document("areaTypename", areaTypename)))
    for (attachId <- attachIds) {
      val result = copyAttachment(areaTypename, destAreaId, attachId, copyUserId)
      log.info("Copy attachment result=" + result)
      success = success && result >= 0
    }
    success
  }

  private def copyAttachment(areaTypename:String, destAreaId: Int, origAttachId: Int, copyUserId: Int): Int = {
    log.info("DB Operation: copy attachment with _id=" + origAttachId + " to area " + destAreaId)
    val srcAttO = findAttachment(origAttachId)
    if (srcAttO.isDefined) {
      val srcAtt = srcAttO.get
      // The copy gets a new id, destAreaId, the current time and copyUserId. Name, active flag,
      // update and version fields, content and previous versions are taken from the source, and
      // the source's areaId goes in as the final Some argument.
      val newAttachId = createId(IdField.Attachment)
      val newAttach = new DDAttachment(newAttachId, areaTypename, destAreaId, srcAtt.name, srcAtt.active,
        new Date, copyUserId, srcAtt.updateTime, srcAtt.updaterId, srcAtt.versionNum,
        srcAtt.content, srcAtt.prevVersions, Some(srcAtt.areaId))
      val added = doAddAttachment(newAttach)
      log.info("DB Operation: copy attachment with _id=" + origAttachId + " to area " + destAreaId +" result is " + added)
      if (added != null) {
        return added._id
      }
    } else {
      log.warn("DB Operation: copy attachment failed for _id=" + origAttachId + " to area " + destAreaId +". Could not find attachment!")
    }
    // -1 when the source record was not found or doAddAttachment returned null.
    -1
  }

}

/**
 * Holds the logger that the class brings into scope with import MADMLog._.
 */
object MADMLog{
  val log = LogManager.getLogger(classOf[MongoAttachmentDM])
}
