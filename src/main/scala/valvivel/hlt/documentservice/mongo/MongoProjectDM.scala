/*
 * Stores, finds, counts, copies, moves and removes project records in the MongoDB "projects"
 * collection, converting between DBObjects and DDProject values through the inherited serializer.
 * Every find and count here filters on active=true, so inactive records are never returned.
 * Updates are conditional: findAndModify matches on id, active flag and the last update time, so a
 * stale write yields null instead of overwriting newer data. Removing, copying or moving a project
 * fans out to the parent service and its exam and attachment data managers, so documents, exams
 * and attachments follow their project.
 */
package valvivel.hlt.documentservice.mongo

import java.util.Date
import com.mongodb.{BasicDBList, BasicDBObject, BasicDBObjectBuilder, DBCollection, DBCursor, DBObject}
import com.mongodb.util.JSON

import valvivel.hlt.documentservice.dm.ProjectDM
import valvivel.hlt.documentservice.model.{DDFindOptions, DDProject}
import org.apache.logging.log4j.LogManager

class MongoProjectDM(val parentService:MongoDocumentService) extends MongoDM(parentService) with ProjectDM {
  /**
   * Both accessors look the collection up on every call rather than caching it; projectsC is the
   * legacy DBCollection that all methods here use.
   */
  def projectsC: DBCollection = dService.db.getCollection("projects")
  def projectsDC = dService.database.getCollection("projects")
  
  /**
   * Drops the whole collection, inactive records included, not just the active ones.
   */
  override def clearDB() {
    projectsC.drop()
  }
  
  /**
   * For a new project the serialized object is inserted and the input is returned unchanged.
   * Otherwise lastUpdateTime acts as a version check: it must equal the stored updateTime once
   * formatted by serializer.formatDate, or null is returned.
   */
  override protected def doStoreProject(project:DDProject, lastUpdateTime: Date, newProj:Boolean): DDProject = {
    MProjDMLog.log.info("DB Operation: serializer Project: name=" + project.name + " ID=" + project._id)
    val serializedProject = serializer.serialize(project)

if (newProj) {
      MProjDMLog.log.info("DB Operation: Start add project: name=" + project.name + " ID=" + project._id)
      projectsC += serializedProject
      MProjDMLog.log.info("DB Operation: Done with add project: name=" + project.name + " ID=" + project._id)
      project
    } else {
      MProjDMLog.log.info("DB Operation: Start update project: name=" + project.name + " ID=" + project._id)
      
      val updateTime = serializer.formatDate(lastUpdateTime)
      
      // only an active project with the expected update time is replaced
      val query: DBObject = 
        BasicDBObjectBuilder.start()
        .add("_id", project._id)
        .add("active", true)
        .add("updateTime", updateTime)
        .get
      
      // returnNew makes findAndModify hand back the document after replacement, so callers get the
      // stored state; upsert=false keeps a missed match from creating a record; null fields and
      // sort mean all fields and no ordering.
      val returnNew = true
      val remove = false
      val upsert = false
      val fields = null
      val sort = null
      
      MProjDMLog.log.info("DB Operation: Store Project Query: " + JSON.serialize(query))

      // The update object is the full serialized project with no operators, so the matched
      // document is replaced whole.
      val result: DBObject = projectsC.findAndModify(query, fields, sort, remove, toDBObject(serializedProject), returnNew, upsert)
      
      // Null means no active record with this id still carries the expected updateTime, for
      // example because another writer saved first.
      if (result == null) {
        MProjDMLog.log.warn("Unsuccessful save for " + project._id + " :: " + project.name + " was dropped!!!")
        null
      } else {
        MProjDMLog.log.info("DB Operation: Done with update project: name=" + project.name + " ID=" + project._id)
        toProject(result)
      }
    } 
  }
  
  // Converts through JSON text, so the stored field names must match what the serializer expects
  // for DDProject.
  private def toProject(mongoObj: DBObject): DDProject = {
    serializer.deserialize[DDProject](mongoObj.toJSON)
  }
  
  override def findIDNamePairs(opts: DDFindOptions): scala.collection.Map[Integer, String] = {
    findIDNamePairs(projectsC, new BasicDBObject(), opts)
  }
  
  // Lightweight results also carry copyFromProjId, so callers can see which project a copy came
  // from.
  override def initializeLWProjection(): DBObject = {
    val dbo = super.initializeLWProjection()
    dbo.put("copyFromProjId", 1)
    dbo
  }
  
  // doRemove reports the ids it actually removed, and only those are passed on to the cascade and
  // returned.
  override def removeProjects(ids: Seq[Integer], removerId: Int, comment: String): Seq[Integer] = {
      MProjDMLog.log.info("DB Operation: Deleting projects: ids=" + ids)
    
      // remove the projects (and collect the removed project IDs)
      val rmProjIds = dService.doRemove(ids, removerId, comment, projectsC, "_id", new BasicDBObject())

      completeRemove(rmProjIds, removerId, comment)
      rmProjIds
  }
    
  override def removeProjects(query: String, removerId: Int, comment: String): Seq[Integer] = {
    MProjDMLog.log.info("DB Operation: Deleting projects: Query=" + query)
    
    // remove the projects (and get the list of removed project IDs)
    val rmProjIds = dService.doRemove(toDBObject(query), removerId, comment, projectsC, "_id")
    
    completeRemove(rmProjIds, removerId, comment)
    rmProjIds
  }
  
  // The order matters: document ids are collected while the projId link can still be queried, then
  // documents, exams and attachments of the removed projects are removed in turn.
  private def completeRemove(rmProjIds: Seq[Integer], removerId: Int, comment: String): Unit = {
    // find the documents which are children of the removed project(s)
    val docIds = getIDsForForeignKeys(rmProjIds, "projId", dService.headDocumentsDC)
        
    // call removeDocuments() - pass in the found IDs, as it will be too late once the documents are removed
    MProjDMLog.log.info("DB Operation: Deleting project documents: count=" + docIds.length)
    dService.removeDocuments(rmProjIds.to[collection.mutable.Set], docIds, removerId, comment)
    
    // remove exams associated with the removed project(s)
    dService.myExamDM.removeProjectExams(rmProjIds, removerId, comment)

    // remove attachments associated with the removed project(s)
    dService.myAttachmentDM.removeAttachments(dService.myAttachmentDM.projArea, rmProjIds, removerId, comment)
  }
  
  override def findProject(id: Int): Option[DDProject] = {
    MProjDMLog.log.info("DB Operation: find project: id=" + id)
    
    val query: DBObject = 
      BasicDBObjectBuilder.start()
        .add("_id", id)
        .add("active", true)
        .get

    // findOne returns null when nothing matches; Option turns that into None, so a missing or
    // inactive id gives None.
    val jsonOObj = Option(projectsC.findOne(query))
    jsonOObj match {
      case Some(jsonVal) => Option(toProject(jsonVal))
      case None          => None
    }
  }

  // Ids that are missing or inactive are skipped silently, and results follow defaultIdSort rather
  // than input order; for ids [5, 3, 5] at most two projects come back, since $in matches each
  // record once.
  override def findProjects(ids: Seq[Integer]): Seq[DDProject] = {
    MProjDMLog.log.info("DB Operation: find projects: id=" + ids)

    val idDBList =
      new BasicDBList()
    ids.foreach(idDBList.add(_))

    val query: DBObject =
      BasicDBObjectBuilder.start()
        .push("_id") // field
          .add("$in", idDBList)
        .pop()
        .add("active", true)
        .get

    var ret: collection.mutable.ArrayBuffer[DDProject] = collection.mutable.ArrayBuffer[DDProject]()

    val dbCur: DBCursor = projectsC.find(query).sort(defaultIdSort)
    for (jsonObj <- dbCur) {
      ret += toProject(jsonObj)
    }
    // The cursor is closed once all matches have been deserialized into the buffer.
    dbCur.close()
    
    ret
  }
  
  // Same loop as the id lookup but with only the active filter, so every active project is loaded
  // into memory at once.
  override def findProjects(): Seq[DDProject] = {
        MProjDMLog.log.info("DB Operation: find all projects.")
    
    val query: DBObject =
      BasicDBObjectBuilder.start()
        .add("active", true)
        .get
          
    var ret: collection.mutable.ArrayBuffer[DDProject] = collection.mutable.ArrayBuffer[DDProject]()

    val dbCur: DBCursor = projectsC.find(query).sort(defaultIdSort)
    for (jsonObj <- dbCur) {
      ret += toProject(jsonObj)
    }
    dbCur.close()
    
    ret
  }

  // Starts from an empty base query and lets the shared findWithOptions apply the options.
  override def findProjects(opts: DDFindOptions): Seq[DDProject] = {
    findWithOptions(classOf[DDProject], projectsC, new BasicDBObject(), opts)
  }

  override def findLightweightProjects(): Seq[DDProject] = {
    findLightweightProjects(new DDFindOptions())
  }

  override def findLightweightProjects(opts: DDFindOptions): Seq[DDProject] = {
    findLightweight(classOf[DDProject], projectsC, new BasicDBObject(), opts)
  }

  override def getProjectCount(): Long = {
    getProjectCount("{}")
  }
  
  // The query string is passed through dService.toActiveQueryObj before counting; "{}" is used for
  // the total.
  override def getProjectCount(query: String): Long = {
    projectsC.count(dService.toActiveQueryObj(query))
  }
  
  // Documents, exams and attachments are copied first; the new project record is inserted only if
  // all three report success, otherwise null is returned.
  override protected def doCopyProject(origProjId: Int, creatorId: Int, newProj: DDProject): DDProject = {
    // copy all the documents associated with the orig project
    val documentCopySuccess = dService.copyAllDocuments(origProjId, newProj._id, creatorId)
    
    // copy all the exams associated with the orig project
    val examCopySuccess = dService.myExamDM.copyAllExams(origProjId, newProj._id, creatorId)
    
    // copy all the attachments associated with the orig project (and its docs)
    val attCopySuccess = dService.myAttachmentDM.copyAllAttachments(dService.myAttachmentDM.projArea, origProjId, newProj._id, creatorId)
    
    if (attCopySuccess && documentCopySuccess && examCopySuccess) {
      
      // store the new project
      val serializedProject = serializer.serialize(newProj)
      MProjDMLog.log.info(s"DB Operation: Start copy project: name=${newProj.name} ID=${newProj._id}")
      projectsC += serializedProject
      MProjDMLog.log.info(s"DB Operation: Done with copy project: name=${newProj.name} ID=${newProj._id}")
      newProj
    } else {
      MProjDMLog.log.warn("Can not copy project! document copy success=" + documentCopySuccess + ", exam copy success=" + examCopySuccess)
      null
    }
  }
  // Steps run in order and the first failure returns false. Example: 4 source exams counted and 4
  // locked, but moveAllExams reports 3 moved, so the result is false.
  override def moveProjectContents(srcProjIds:collection.mutable.Set[Integer], destProjUpd:DDProject, moveUserId:Int): Boolean = {
    // Update destination project
    val destProj = updateProject(destProjUpd.updateTime, moveUserId, destProjUpd)
    
    if (destProj == null) {
      MProjDMLog.log.error(s"Fail moveProjectContents from $srcProjIds to ${destProjUpd._id}. Could not update destination project")
      return false
    }
    
    // Lock source exams
    val totExamCount = parentService.myExamDM.getCount(srcProjIds,"{}")
    // The locked count is compared with the total, and later the moved count is compared with the
    // locked count, so exams added after locking do not count as moved.
    val lockedXCount = parentService.myExamDM.lockAllExams(srcProjIds,totExamCount.toInt) //Only locks source exams!
    if (lockedXCount < totExamCount) {
      MProjDMLog.log.error(s"Fail moveProjectContents from $srcProjIds to ${destProj._id}. Locked ${lockedXCount} or ${totExamCount} required.")
      return false
    }
    
    // Move all documents from source projects to destination project
    val docMoveOk = parentService.moveAllDocuments(srcProjIds, destProj._id, moveUserId)
    if (! docMoveOk) {
      MProjDMLog.log.error(s"Fail moveProjectContents from $srcProjIds to ${destProj._id}. Documents move error.")
      return false
    }
    
    // Move all exams
    val numMoved = parentService.myExamDM.moveAllExams(srcProjIds,destProj._id)
    if (numMoved == lockedXCount) {
      MProjDMLog.log.info(s"moveProjectContents success from $srcProjIds to ${destProj._id}. Moved $numMoved exams.")
      return true
    } else {
      MProjDMLog.log.error(s"Fail moveProjectContents from $srcProjIds to ${destProj._id}. Moved $numMoved of $lockedXCount exams required.")
      return false
    }
  }
  
}

/**
 * Shared logger named after MongoProjectDM, used by every log line in the class.
 */
object MProjDMLog {
 val log = LogManager.getLogger(classOf[MongoProjectDM])
}
