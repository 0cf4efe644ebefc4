package valvivel.hlt.documentservice.mongo

import java.util
import java.util.Date

import com.mongodb.client.MongoCollection
import com.mongodb.client.model.{Filters, Projections, Updates}
import com.mongodb.util.JSON
import com.mongodb.{BasicDBList, BasicDBObject, BasicDBObjectBuilder, DBCollection, DBObject}
import valvivel.hlt.documentservice.dm.{ExamDM, IdField, ProjectNumber}
import valvivel.hlt.documentservice.model.{DDExam, DDExamTuple, DDFindOptions}
import valvivel.hlt.mongo.{IdLongMapper, MongoUtil}
import org.apache.logging.log4j.LogManager
import org.bson.Document
import org.bson.conversions.Bson

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
  * Mongo-specific exam data manager class
  *
  * @param parentService owning document service
  */
class MongoExamDM(val parentService: MongoDocumentService) extends MongoDM(parentService) with ExamDM {
  /**
    *
    * @return MongoDB collection corresponding to exams
    */
  def examC: DBCollection = dService.db.getCollection("exams")

  def examDC: MongoCollection[Document] = dService.database.getCollection("exams")

  /**
    * Drops the exams collection
    */
  override def clearDB(): Unit = {
    examC.drop()
  }

  /**
   * Lightweight results also carry the project link, the per-project exam number and the copy
   * origin fields.
   */
  override def initializeLWProjection(): DBObject = {
    val dbo = super.initializeLWProjection()
    dbo.put ("projId", 1)
    dbo.put ("projExamNum", 1)
    dbo.put ("copyFromProjId", 1)
    dbo.put ("copyFromExamId", 1)
    dbo
  }

  override protected def doAddExam(exam: DDExam): DDExam = {
    // add exam to MongoDB
    MEDMLog.log.info("DB Operation: Start add exam: name=" + exam.name + " ID=" + exam._id)
    examC += serializer.serialize(exam)
    MEDMLog.log.info("DB Operation: Done with add exam: name=" + exam.name + " ID=" + exam._id)
    exam
  }

  /**
   * The update only matches if the exam is still active and its stored updateTime equals
   * lastUpdateTime, so a write based on a stale copy finds nothing and the method returns null.
   */
  override protected def doStoreExam(exam: DDExam, lastUpdateTime: Date, lockedExam: Boolean): DDExam = {
     // update/rewrite exam in MongoDB
    MEDMLog.log.info("DB Operation: Store Exam: name=" + exam.name + " ID=" + exam._id + ", isLocked=" + lockedExam)
    val serializedExam = serializer.serialize(exam)
    MEDMLog.log.info("DB Operation: Start update exam: name=" + exam.name + " ID=" + exam._id)
    val updateTime = serializer.formatDate(lastUpdateTime)
    val query: DBObject = BasicDBObjectBuilder.start()
      .add("_id", exam._id).add("active", true).add("updateTime", updateTime).get()
    // A caller holding the lock must find dsLock set; any other caller must find no dsLock at all,
    // so an unlocked write never overwrites an exam someone else has locked.
    if (lockedExam) query.put("dsLock", true)
    else query.put("dsLock", new BasicDBObject("$exists", false))
    // The loop runs from 0 to retryCount inclusive: one attempt when the caller holds the lock,
    // retryCount + 1 attempts otherwise.
    val retryCount: Int = if (lockedExam) 0 else dService.retryCount
    val returnNew = true
    val upsert = false
    val remove = false
    MEDMLog.log.info("DB Operation: Store Exam: Query: " + JSON.serialize(query))
    for (i <- 0 to retryCount) {
      // With upsert off, a missing or mismatched exam is never created. With returnNew on, the
      // stored document after the update is returned.
      val result: DBObject = examC.findAndModify(query, null, null, remove, toDBObject(serializedExam), returnNew, upsert)
      if (result != null) {
        MEDMLog.log.info("DB Operation: Done with update project: name=" + exam.name + " ID=" + exam._id)
        return toExam(result)
      }
      else {
        // This also sleeps after the final failed attempt before giving up.
        MEDMLog.log.info("DB Operation: exam update attempt with query=" + query + " failed " + i + " times. Sleeping for " + dService.retryPauseMS)
        Thread.sleep(dService.retryPauseMS)
      }
    }
    MEDMLog.log.info("DB Operation: exam update attempt failed! query=" + query)
    null
  }

  private def toExam(mongoObj: DBObject): DDExam = {
    serializer.deserialize[DDExam](mongoObj.toJSON)
  }

  /**
   * A null lastUpdated skips the freshness check and returns the exam still locked. A mismatch
   * releases the lock and returns null.
   */
  override def lockExamAndVerifyCurrent(xid: Int, lastUpdated: Date): DDExam = {
    val dbo = dService.lockRow(examC, xid)
    if (dbo != null) {
      val exam = toExam(dbo)
      if (lastUpdated == null) return exam
      // If the updateTimes match exactly, then the client is aware of the most recent update
      // Dates must be equal to the millisecond. Any later update by someone else makes this false.
      if (exam.updateTime.equals(lastUpdated)) return exam
      else {
        MEDMLog.log.info("Attempted to lock exam " + xid + ", but failed due to update time " +
          "exam time=" + exam.updateTime + ", provided time=" + lastUpdated)
        // A lock taken for a stale request is released here so that the exam is not left locked.
        this.unlockExam(xid) // need to unlock!
      }
    }
    null
  }

  override def unlockExamAndUpdate(xid: Int, updaterId: Int): DDExam = {
    val updateTime = serializer.formatDate(new Date())
    val updateDBO = new BasicDBObject ("updateTime", updateTime)
    updateDBO.put ("updaterId", int2Integer(updaterId))
    doUnlockExam(xid, updateDBO)
  }

  override def unlockExam(xid: Int):DDExam = {
    doUnlockExam(xid, new BasicDBObject())
  }

  private def doUnlockExam(xid: Int, updateDBO: BasicDBObject): DDExam = {
    val dbo = dService.unlockRow(examC, xid, updateDBO)
    if (dbo != null) toExam(dbo) else null
  }

  /**
    * Find the exam with the given id
    *
    * @param id Exam ID
    * @return the matching exam, or None
    */
  override def findExam(id: Int): Option[DDExam] = {
    val query = dService.addActive(new BasicDBObject("_id", id))
    val jsonOObj = Option(examC.findOne(query))

    jsonOObj match {
      case Some(jsonVal) => Option(toExam(jsonVal))
      case _ => None
    }
  }

  override def findExams(examIds:mutable.Set[Integer]): Seq[DDExam] = {
    val idDBList: BasicDBList = new BasicDBList
    for (x <- examIds) idDBList.add(x)
    val query = BasicDBObjectBuilder.start()
      .push("_id").add("$in", idDBList).pop()
      .add("active", true)
      .get()

    val ret: ArrayBuffer[DDExam] = ArrayBuffer()
    val dbCur = examC.find(query).sort(dService.defaultIdSort)
    for (jsonObj <- dbCur) {
      ret += toExam(jsonObj)
    }
    dbCur.close()
    ret
  }

  override def findExams(projId:Int): Seq[DDExam] = {
    val query = dService.addActive(new BasicDBObject("projId",projId))
    val ret: ArrayBuffer[DDExam] = ArrayBuffer()
    val dbCur = examC.find(query).sort(dService.defaultIdSort)
    for (jsonObj <- dbCur) {
      ret += toExam(jsonObj)
    }
    dbCur.close()
    ret
  }

  override def findExams(projId:Int, opts: DDFindOptions): Seq[DDExam] = {
    findWithOptions(classOf[DDExam], examC, new BasicDBObject("projId",projId), opts)
  }

  override def findExams(projIds:mutable.Set[Integer], opts: DDFindOptions): Seq[DDExam] = {
    val idDBList: BasicDBList = new BasicDBList
    for (x <- projIds) idDBList.add(x)
    val query = BasicDBObjectBuilder.start()
      .push("projId").add("$in", idDBList).pop()
      .add("active", true)
      .get()
    findWithOptions(classOf[DDExam], examC, query, opts)
  }

  override def findLightweightExams(projId: Int): Seq[DDExam] = {
    findLightweightExams(projId, new DDFindOptions())
  }

  override def findLightweightExams(projId: Int, opts: DDFindOptions): Seq[DDExam] = {
    findLightweight(classOf[DDExam], examC, new BasicDBObject("projId",projId), opts)
  }

  override def findIDNamePairs(projIds: mutable.Set[Integer], opts: DDFindOptions): collection.Map[Integer, String] = {
    val idDBList: BasicDBList = new BasicDBList
    for (x <- projIds) idDBList.add(x)
    val q = BasicDBObjectBuilder.start()
      .push("projId").add("$in", idDBList).get()
    findIDNamePairs(examC, q, opts)
  }

  override def findExamTuples(projIds: mutable.Set[Integer], opts: DDFindOptions): collection.Map[Integer, DDExamTuple] = {
    val q: Bson = MongoUtil.merge(Filters.and(
      Filters.in("projId", projIds.asJava),
      Filters.eq("active", true)),
      Document.parse(opts.query)
    )
    val sort: Bson = this.getSort(opts)
    val ret: mutable.Map[Integer, DDExamTuple] = mutable.LinkedHashMap()
    val mDocs = examDC.find(q).sort(sort)
      .projection(Projections.fields(Projections.include("_id", "name", "projId")))
      .into(new util.ArrayList[Document]())
    ret ++= mDocs.asScala.map {
      d => {
        // The map is keyed by exam ID, so each exam appears once, in the sort order.
        val id = MongoUtil.getInt(d, "_id")
        id -> DDExamTuple(MongoUtil.getInt(d, "projId"), id, d.getString("name"))
      }
    }
  }

  override def getCount(): Long = examC.count(dService.toActiveQueryObj("{}"))

  override def getCount(projId: Int): Long = getCount(projId, "{}")

  override def getCount(projId: Int, query: String): Long = getCount(mutable.Set[Integer](projId), query)

  def getCount(projIds: mutable.Set[Integer], query: String): Long = {
    val idDBList: BasicDBList = new BasicDBList
    for (x <- projIds) idDBList.add(x)
    // The caller's JSON query is combined with the active filter and the project restriction. "{}"
    // counts every active exam in the projects.
    val q = dService.toActiveQueryObj(toDBObject(query), BasicDBObjectBuilder.start()
      .push("projId").add("$in", idDBList).pop()
      .get())
    examC.count(q)
  }

  override def removeExam(projId: Int, examId: Int, removerId: Int, comment: String): Int = {
    val result = removeExams(mutable.Set[Integer](projId), Seq[Integer](examId), removerId, comment)
    // -1 is returned unless exactly one exam was removed.
    if (result.size == 1) result(0) else -1
  }

  override def removeExams(projIds: mutable.Set[Integer], examIds: Seq[Integer], removerId: Int, comment: String): Seq[Integer] = {
    MEDMLog.log.info("DB Operation: Deleting exams: IDs=" + examIds)

    val idDBList: BasicDBList = new BasicDBList
    for (x <- projIds) idDBList.add(x)
    val q = dService.addActive(BasicDBObjectBuilder.start()
      .push("projId").add("$in", idDBList).get())

    // Removal is limited to active exams in the given projects, and doRemove returns the IDs it
    // actually removed.
    val removedXIds = dService.doRemove(examIds, removerId, comment, examC, "_id", q)

    // Remove exam exports for the removed exams
    dService.myExamExportDM.removeExamExports(removedXIds, removerId, comment)

    // Now remove any attachments for the exams...
    dService.myAttachmentDM.removeAttachments(dService.myAttachmentDM.examArea, removedXIds, removerId, comment)
    removedXIds
  }

  protected[mongo] def removeProjectExams(projIds: Seq[Integer], removerId: Int, comment: String) {
    MEDMLog.log.info("DB Operation: Deleting all project exams: project ID=" + projIds)
    // Grab the exam IDs of the projects so their exports and attachments can be deleted...
    val examIds = getIDsForForeignKeys(projIds, "projId", examDC)
    if (examIds.size > 0) { // is there anything to remove?
      // First remove the project exams themselves
      dService.doRemove(projIds, removerId, comment, examC, "projId", new BasicDBObject())
      // Remove exam exports for the removed exams
      dService.myExamExportDM.removeExamExports(examIds, removerId, comment)
      // Now remove any attachments for the exams...
      dService.myAttachmentDM.removeAttachments(dService.myAttachmentDM.examArea, examIds, removerId, comment)
    }
  }

  /**
    * Make copies of all the exams that are part of the original project
    * in the destination project
    *
    * @param origProjId
    * @param destProjId
    * @param copyUserId ID of the copying user
    */
  protected[mongo] def copyAllExams(origProjId: Int, destProjId: Int, copyUserId: Int):Boolean = {
    var success = true
    val examIds = getIDsForForeignKeys(Seq[Integer](origProjId), "projId", examDC)
    for (xid <- examIds) {
      val result = copyExam(destProjId, xid, copyUserId)
      MEDMLog.log.info("Copy exam result=" + result)
      // One failed copy makes the whole result false, but the remaining exams are still copied.
      success = success && result >= 0
    }
    // The destination's exam numbering is copied from the source after all exams have been copied.
    copyProjNum(origProjId, destProjId, ProjectNumber.Exam)
    success
  }

  protected[mongo] def lockAllExams(projIds: mutable.Set[Integer], expExamCount: Int): Int = {
    var lockedCount = 0
    // When retryCount is 0 no attempt is made and 0 is returned.
    for (i <- 0 until parentService.retryCount) {
      // Exams that already carry dsLock are excluded, so each pass only counts newly locked ones.
      // That is why lockedCount accumulates across passes, e.g. 3 locked, then 2 more, reaching an
      // expected 5.
      val result = examDC.updateMany(
        Filters.and(Filters.in("projId", projIds.asJava),
          Filters.not(Filters.exists("dsLock"))),
        Updates.set("dsLock", true)
      )
      lockedCount += result.getModifiedCount.toInt
      if (lockedCount >= expExamCount) return lockedCount
      else {
        MEDMLog.log.info(s"DB Operation: lock all exams projIds=$projIds failed $i times." +
          s" Sleep ${parentService.retryPauseMS}." +
          s" Expected=$expExamCount, Locked=$lockedCount")
        Thread.sleep(parentService.retryPauseMS)
      }
    }
    lockedCount
  }

  protected[mongo] def moveAllExams(projIds: mutable.Set[Integer], destProjId: Int): Int = {
    // Only exams still marked with dsLock are moved, so the exams must be locked with lockAllExams
    // first.
    val examIds: util.ArrayList[Long] = examDC.find(Filters.and(
      Filters.in("projId", projIds.asJava),
      Filters.eq("dsLock", true)))
      .projection(Projections.include("_id")).map(new IdLongMapper())
      .into(new util.ArrayList[Long]())
    examIds.asScala.map { id =>
      // Each moved exam gets a fresh per-project number in the destination, and its lock is
      // cleared in the same update.
      val projExamNum = createProjNum(destProjId, ProjectNumber.Exam)
      MEDMLog.log.info(s"Moving $id to projectNum $projExamNum")
      val result = examDC.updateOne(
        Filters.eq("_id", id),
        Updates.combine(Updates.unset("dsLock"),
          Updates.set("projId", destProjId),
          Updates.set("projExamNum", projExamNum)))
      // The per-exam modified counts are summed, so the result is how many exams actually moved.
      result.getModifiedCount
    }.foldLeft(0L)(_ + _).toInt
  }

  /**
    * Copy the exam identified by the origExamId into the destination project
    *
    * @param destProjId The new project for the exam
    * @param origExamId The ID of the exam to copy
    * @param copyUserId The ID of the copying user
    * @return the ID of the new exam, or -1 if the copy failed
    */
  private def copyExam(destProjId: Int, origExamId: Int, copyUserId: Int): Int = {
    MEDMLog.log.info(s"DB Operation: copy exam with _id=$origExamId to project $destProjId")

    // Passing null skips the update-time check. The source stays locked while it is copied.
    val srcX: DDExam = lockExamAndVerifyCurrent(origExamId, null)
    if (srcX != null) {
      val newExamId = createId(IdField.Exam)
      // source project copy ID is the current project, and the
      // source project exam copy ID is the current exam
      val newExam = new DDExam(destProjId, newExamId,
        srcX.projExamNum,
        srcX.name, new Date, copyUserId,
        srcX.updateTime,
        srcX.updaterId,
        srcX.content,
        Some(srcX.projId), Some(origExamId),
        active = true)
      val added: DDExam = doAddExam(newExam)

      MEDMLog.log.info(s"DB Operation: copy exam with _id=$origExamId to project $destProjId result is $added")
      val copySuccess = dService.myAttachmentDM.copyAllAttachments(dService.myAttachmentDM.examArea, origExamId, newExam._id, copyUserId)
      // The source lock is released whether or not the attachments copied, and before the add result
      // is checked, so a failed add still unlocks the source.
      this.unlockExam(origExamId)
      // A failed attachment copy removes the new exam, so no partial copy is left behind.
      if (!copySuccess) {
        // the attachments didn't copy so we want to undo the exam copy...
        this.removeExam(newExam.projId, newExam._id, copyUserId, "Auto-removal of exam on attachment copy failure")
        return -1 // didn't work out
      }
      else {
        if (added == null) return -1
        else return added._id
      }
    }
    else {
      MEDMLog.log.warn(s"DB Operation: copy exam failed for _id=$origExamId to project $destProjId could not lock exam!")
    }
    -1 // indicates that the copy didn't work...
  }

  override def completeExamCopy(newExam: DDExam, origExamId: Int, copyUserId: Int):DDExam = {
    val copySuccess = dService.myAttachmentDM.copyAllAttachments(dService.myAttachmentDM.examArea, origExamId, newExam._id, copyUserId)
    // On failure the already-added exam is removed again and null is returned to the caller.
    if (!copySuccess) {
      // the attachments didn't copy. Undo the exam copy...
      this.removeExam(newExam.projId, newExam._id, copyUserId, "Auto-removal of exam on attachment copy failure")
      return null // didn't work out
    }
    newExam
  }

  /**
    * Move the indicated exams from the source project to the target project
    *
    * @param srcProjIds Current projects for exams
    * @param tgtProjId  Target project for exams
    * @param examIds    List of exam IDs to be moved
    * @return number of exams moved
    */
  override def moveExams(srcProjIds: mutable.Set[Integer], tgtProjId: Int, examIds: mutable.Set[Integer]): Int = {
    // Only active exams that currently sit in one of the source projects move. Unlike
    // moveAllExams, projExamNum is left unchanged.
    val q = Filters.and(
      Filters.in("projId", srcProjIds.asJava),
      Filters.in("_id", examIds.asJava),
      Filters.eq("active", true))
    val result = examDC.updateMany(q, Updates.set("projId", tgtProjId))
    val modCount = result.getModifiedCount.toInt
    MEDMLog.log.info(s"Move exams from $srcProjIds to $tgtProjId. List $examIds. Modified $modCount records.")
    modCount
  }

}

object MEDMLog {
  val log = LogManager.getLogger(classOf[MongoExamDM])
}
