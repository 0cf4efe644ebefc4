/*
 * Stores versioned documents in MongoDB. Each document's current state is a head row in
 * "document_heads", and every save adds a change list to "document_history"; older versions are
 * rebuilt by replaying those change lists in updateTime order. Updates take a row lock first, a
 * "dsLock" field set and cleared with findAndModify, so that storeDocument, copy and move can read
 * and rewrite a head without another writer getting in between. Ids come from counters in
 * "sequences", and per-project document numbers from "proj_sequences". Removal only sets
 * active=false and records deletion details, and most queries add active=true. The package
 * object's implicit conversions let DBCollection, DBCursor and DBObject be used as
 * RecordCollection, Scala Iterable and Record throughout.
 */
package valvivel.hlt.documentservice

import com.mongodb.{BasicDBList, BasicDBObject, BasicDBObjectBuilder, DBCollection, DBCursor, DBObject, MongoClient, MongoException, WriteResult}
import com.mongodb.client.MongoCollection
import com.mongodb.client.model.{Accumulators, Aggregates, Filters, Updates}
import com.mongodb.client.model.Sorts._
import com.mongodb.util.JSON
import java.util.{Arrays, Date}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import valvivel.hlt.json.JSONSerializer
import valvivel.hlt.mongo.MongoUtil
import valvivel.hlt.documentservice.mongo.MSLog.log
import valvivel.hlt.documentservice.dm.{AttachmentDM, ExamDM, ExamExportDM, ExamExportDocumentDM, IdField, ProjectDM, ProjectNumber}
import valvivel.hlt.documentservice.model._

import org.apache.logging.log4j.LogManager
import org.bson.Document
import org.bson.conversions.Bson

package mongo {

  /**
    * Internal logger to these classes.
    */
  object MSLog {
    /**
     * The logger is named after MongoDocumentService, and every class in the package shares it by
     * importing MSLog.log.
     */
    val log = LogManager.getLogger(classOf[MongoDocumentService])
  }
}

package object mongo {

  /**
   * This conversion is what lets `headDocumentsC += ...` and `documentHistoryC ++= ...` compile on
   * a plain DBCollection.
   */
  implicit def coll2RecordColl(a: DBCollection): RecordCollection = new RecordCollection(a)

  /**
    * Converts a cursor to an iterable, logging the cursor count at debug level.
    */
  implicit def cursor2iterator(c: DBCursor): Iterable[DBObject] = {
    // Each of the two debug lines asks the server for the cursor's count, so this conversion costs
    // two count queries even when debug logging is off, because the string is built before the
    // call.
    MSLog.log.debug("converting cursor " + c + " with count: " + c.count())
    // The ascription to java.lang.Iterable picks the JavaConverters wrapper, which wraps the
    // cursor rather than reading its documents into a collection.
    val result = (c: java.lang.Iterable[DBObject]).asScala
    MSLog.log.debug("converted cursor " + c + " with count: " + c.count())
    result
  }

  /**
   * Together with record2obj, this gives any DBObject the Record accessors, and lets a Record be
   * passed wherever a DBObject is expected.
   */
  implicit def obj2record(o: DBObject): Record = new Record(o)

  implicit def record2obj(r: Record): DBObject = r.o
}

package mongo {

  /**
    * Provides convenience methods for JSON navigation.
    */
  class Record(val o: DBObject) {
    /**
     * This returns the raw stored value, which is null when the key is absent.
     */
    def apply(k: String): Any = o.get(k)
    /**
     * This enables the `record(k) = v` syntax used by Record.apply; the value is stored as given,
     * with no conversion.
     */
    def update(k: String, v: Any) = o.put(k, v.asInstanceOf[Object])
    /**
     * The typed getters below are plain casts. Each needs the stored boxed type exactly: i on a
     * stored Double throws ClassCastException. On a missing key, unboxing null gives 0, 0.0 or
     * false rather than an error.
     */
    def s(k: String) = o.get(k).asInstanceOf[String]
    def d(k: String) = o.get(k).asInstanceOf[Double]
    /**
     * This goes through d, so the stored value must be a Double, not a Float.
     */
    def f(k: String) = d(k).toFloat
    def i(k: String) = o.get(k).asInstanceOf[Int]
    def b(k: String) = o.get(k).asInstanceOf[Boolean]
    /**
     * This casts the stored value to BasicDBList and wraps it as a mutable Scala buffer backed by
     * that same list.
     */
    def list(k: String) = o.get(k).asInstanceOf[BasicDBList].asScala

    /**
     * This relies on the legacy driver's DBObject.toString producing JSON. Every
     * `serializer.deserialize(... .toJSON)` call in the service depends on that.
     */
    def toJSON = o.toString
  }

  object Record {
    /**
     * Builds a fresh BasicDBObject from the pairs in order, and a repeated key keeps its last
     * value. For example, Record("unique" -> true) yields {"unique": true}, the index option
     * object defined on the service.
     */
    def apply(kvs: (String, Any)*): Record = {
      val ret = new Record(new BasicDBObject())
      for ((k, v) <- kvs) ret(k) = v
      ret
    }
  }

  /**
    * A wrapper around a MongoDB collection with convenience methods and logging.
    */
  class RecordCollection(private[this] val coll: DBCollection) {

    /**
     * Inserts one object and returns the driver's WriteResult.
     */
    def +=(a: DBObject): WriteResult = coll.insert(a)

    /**
     * This parses the JSON into a new DBObject and inserts it, discarding the WriteResult.
     */
    def +=(json: String) {
      this += toDBObject(json)
    }

    /**
     * This converts the Scala Seq to a java.util.List and inserts all the objects with one insert
     * call.
     */
    def ++=(a: Seq[DBObject]) = coll.insert(a.asJava)

    /**
     * Creates an index with no extra options, such as uniqueness.
     */
    def index(fields: List[String]) {
      index(fields, new BasicDBObject())
    }

    /**
     * Builds an ascending key spec with each field set to 1, in list order, so the order of fields
     * sets the order of the compound index.
     */
    def index(indexed: List[String], cond: DBObject) {
      val iDBO = new BasicDBObject()
      indexed.foreach(iDBO.put(_, int2Integer(1)))
      log.info("Making index on " + coll.getFullName + " with " + indexed)
      // Example: List("projId", "docId") gives "projId_1_docId_1", and List("a", "b", "c") gives
      // "a_1_b_1_c_1", while a single field "x" gives "x_1". The list must not be empty, since
      // last throws on an empty list.
      val iName = indexed.dropRight(1).foldRight("")(_ + "_1_" + _) + indexed.last + "_1"
      // The caller's cond object is modified in place; name and ns are written into it before it
      // is passed as the index options.
      cond.put("name", iName)
      cond.put("ns", coll.getFullName)
      log.info("Index: " + iDBO + " " + cond)
      coll.createIndex(iDBO, cond)
    }

    /**
     * A top-level JSON value that is not an object or array, such as a bare number, fails here
     * with ClassCastException.
     */
    def toDBObject(json: String): DBObject = JSON.parse(json).asInstanceOf[DBObject]
  }

  /**
    * Mongo implementation of DocumentService.
    */
  class MongoDocumentService(val mClient: MongoClient, val dbNameArg: String, serializer: JSONSerializer)
    extends DocumentService(serializer) {

    log.info("Using Mongo database at: " + mClient.getAddress)

    val mongoClient = mClient
    val dbName = dbNameArg
    /**
     * This converts ChangeList revisions to and from DBObject, using the same date format the main
     * serializer uses for head rows.
     */
    protected[mongo] val cSerializer = new ChangeSerializer(serializer.dateFormat)
    /**
     * The merger both computes ObjectChange diffs between two DBObjects and applies a diff to
     * rebuild an object. Saves use the first; recreateDocumentDBO uses the second.
     */
    private val merger = new DocumentMerger()
    /**
     * These are option objects for RecordCollection.index; UNIQUE makes the index reject duplicate
     * keys.
     */
    protected[mongo] val UNIQUE = Record("unique" -> true)
    protected[mongo] val NON_UNIQUE = Record("unique" -> false)

    /**
     * With 60 attempts and a 500 ms pause, lockRow waits about 30 seconds before giving up. Both
     * values are defs, so a subclass can change them.
     */
    def retryCount: Int = 60

    def retryPauseMS: Int = 500

    /**
     * This maps a content type hint to the projection used for lightweight head queries, and
     * configureLWHDProjection fills it. A hint that was never configured falls back to an empty
     * projection, which returns full rows.
     */
    val lwProjections: collection.mutable.HashMap[String, DBObject] = collection.mutable.HashMap()

    /**
     * This is the projection used for revision descriptor listings: the common head fields plus
     * docId, versionComment and last.
     */
    val lwRProjection: DBObject = initializeRevProjection()

    /**
     * Collections ending in C use the legacy DB/DBCollection API, and those ending in DC use
     * MongoCollection[Document]. Both pairs point at the same four collections, so rows written
     * through one are visible through the other.
     */
    val db = mongoClient.getDB(dbName)

    /**
     * This ascending-_id sort is used for the legacy cursors and is also the fallback in getSort
     * and getSortDBO when no sort is requested.
     */
    val defaultIdSort = new BasicDBObject("_id", 1)
    val defaultSortBson = ascending("_id")
    val headDocumentsC = db.getCollection("document_heads")
    val documentHistoryC = db.getCollection("document_history")
    val sequenceC = db.getCollection("sequences")
    val projSeqC = db.getCollection("proj_sequences")
    val database = mongoClient.getDatabase(dbName)
    val headDocumentsDC = database.getCollection("document_heads")

    val documentHistoryDC = database.getCollection("document_history")
    val sequenceDC = database.getCollection("sequences")
    val projSeqDC = database.getCollection("proj_sequences")

    /**
     * Each data manager is constructed with this service, so it shares its collections, lock
     * helpers, id counters and removal helpers.
     */
    protected[mongo] val myAttachmentDM = new MongoAttachmentDM(this)

    override def attachmentDM: AttachmentDM = myAttachmentDM

    protected[mongo] val myExamDM = new MongoExamDM(this)

    override def examDM: ExamDM = myExamDM

    protected[mongo] val myExamExportDM = new MongoExamExportDM(this)

    override def examExportDM: ExamExportDM = myExamExportDM

    protected[mongo] val myExamExportDocumentDM = new MongoExamExportDocumentDM(this)

    override def examExportDocumentDM: ExamExportDocumentDM = myExamExportDocumentDM

    protected[mongo] val myProjectDM = new MongoProjectDM(this)

    override def projectDM: ProjectDM = myProjectDM

    /**
     * This does nothing here; all state is set up in the constructor.
     */
    def initialize: Unit = {}

    /**
      * @see #configureLWHDProjection(String, DBObject)
      */
    protected def initializeLWHDocProjection(): DBObject = {
      // Projecting docContent.jsonClass keeps a docContent sub-object in every lightweight result,
      // and deserializeProjectedDocumentDBO then writes the type hint into it. Without it, that
      // cast would find no docContent.
      val dbo = getCommonDocProjectionDBO()
      dbo.put("creatorId", 1)
      dbo.put("createTime", 1)
      dbo.put("copyFromProjId", 1)
      dbo.put("copyFromDocId", 1)
      dbo.put("copyFromDocVers", 1)
      dbo.put("projDocNum", 1)
      dbo.put("mostRecentMove", 1)
      dbo.put("otherMoves", 1)
      dbo.put("wStatus", 1)
      dbo.put("wExamInfo", 1)
      dbo.put("docContent.jsonClass", 1)
      dbo
    }

    /**
      * Registers the lightweight projection used for the given content type hint.
      */
    def configureLWHDProjection(contentTypeHint: String, contentIncludeDBO: DBObject) {
      // Each call starts from a fresh base projection, so registrations never share one object.
      // putAll adds the content fields, and registering the same hint again replaces the earlier
      // projection.
      val projection = initializeLWHDocProjection()
      projection.putAll(contentIncludeDBO)
      lwProjections.put(contentTypeHint, projection)
    }

    private def getCommonDocProjectionDBO(): DBObject = {
      // This returns a new object on each call, because callers keep adding fields to the result.
      BasicDBObjectBuilder.start()
        .add("projId", 1).add("_id", 1).add("versionNum", 1)
        .add("updateTime", 1).add("updaterId", 1)
        .add("name", 1).add("active", 1).get()
    }

    /**
     * This runs during construction to initialize lwRProjection.
     */
    private def initializeRevProjection(): DBObject = {
      val dbo = getCommonDocProjectionDBO()
      dbo.put("docId", 1)
      dbo.put("versionComment", 1)
      dbo.put("last", 1)
      dbo
    }

    /**
      * Combines two queries into one query on active elements.
      */
    protected[mongo] def toActiveQueryObj(left: String, right: String): DBObject = {
      // Both strings must parse to JSON objects, since the overload below casts them to
      // BasicDBObject.
      toActiveQueryObj(toDBObject(left), toDBObject(right))
    }

    protected[mongo] def toActiveQueryObj(leftO: DBObject, rightO: DBObject): DBObject = {
      val leftBDBO: BasicDBObject = leftO.asInstanceOf[BasicDBObject]
      val rightBDBO: BasicDBObject = rightO.asInstanceOf[BasicDBObject]
      // If one side is empty, the other is returned as is, with active added unless it already has
      // an active key.
      if (leftBDBO.isEmpty) {
        addActive(rightO)
      } else if (rightBDBO.isEmpty) {
        addActive(leftO)
      } else {
        val keys: java.util.Set[String] = leftBDBO.keySet()
        // A conjunction is needed when any top-level key appears on both sides, because merging
        // with putAll would let the right side's condition overwrite the left's. For example,
        // {projId: 5} and {projId: {$in: [5, 6]}} become {$and: [left, right]}.
        val needConjunction = keys.asScala.exists(leftKey => rightBDBO.containsField(leftKey))
        if (needConjunction) {
          val andArr = new BasicDBList()
          andArr.add(leftO)
          andArr.add(rightO)
          // NOTE: Using $and a middle key (e.g. like an "active" query from a command)
          // can mess up Mongo's ability to optimally use indexes -- avoid where possible
          if (leftO.get("active") == null && rightO.get("active") == null) {
            addActive(leftO)
          }
          new BasicDBObject("$and", andArr)
        } else {
          // For disjoint keys, both sides are copied into a new object, left first. For example,
          // {name: "a"} and {projId: {$in: [3]}} become {name: "a", projId: {$in: [3]}, active:
          // true}.
          val result = new BasicDBObject()
          result.putAll(leftO)
          result.putAll(rightO)
          addActive(result)
        }
      }
    }

    protected[mongo] def toActiveQueryObj(qString: String): DBObject = {
      addActive(toDBObject(qString))
    }

    /**
     * This changes and returns the same object. An active value the caller already set, including
     * false, is kept, which is how other queries can reach inactive rows.
     */
    protected[mongo] def addActive(queryObj: DBObject): DBObject = {
      if (queryObj.get("active") == null) {
        queryObj.put("active", true)
      }
      queryObj
    }

    def toDBObject(json: String): DBObject = JSON.parse(json).asInstanceOf[DBObject]

    /**
     * This round-trips through the JSON serializer to produce a new-API Document from any
     * serializable object.
     */
    def toDocument(obj: Object): Document = {
      Document.parse(serializer.serialize(obj))
    }

    /**
      * Save document to the document_heads collection and record its revision.
      */
    override protected def storeDocument(updatedDoc: DDHeadDocument,
                                         storeOp: DocumentStoreOp.Value,
                                         originalUpdateTime: Option[Date],
                                         makeNewVers: Boolean,
                                         comment: String,
                                         validateFn: Option[java.util.function.Function[DDHeadDocument, Boolean]]): DDHeadDocument = {
      // A null updateTime on the incoming document means "now"; this one timestamp is used for the
      // head row and its revision alike.
      val updateTime = if (updatedDoc.updateTime == null) new Date() else updatedDoc.updateTime
      // In the Add case, the project document number and the global id are drawn from their
      // counters before validation, so both counters advance even when validateFn then rejects the
      // document.
      if (storeOp == DocumentStoreOp.Add) {
        val projDocNum = createProjNum(updatedDoc.projId, ProjectNumber.Doc)
        val docId = createId(IdField.Document)
        // A document without a name is named from its id; for example, docId 42 gives "d-42".
        val theName = if (updatedDoc.name == null) ("d-" + docId) else updatedDoc.name
        // The new head gets version incoming+1 (for example 0 → 1) and active=true, and its
        // createTime equals its updateTime.
        val hDoc = DDHeadDocument(updatedDoc.projId, docId, updatedDoc.versionNum + 1, updateTime,
          updatedDoc.updaterId, theName, true, updatedDoc.docContent, updatedDoc.wStatus,
          updatedDoc.wExamInfo, projDocNum, updateTime, updatedDoc.creatorId,
          updatedDoc.copyFromProjId, updatedDoc.copyFromDocId, updatedDoc.copyFromDocVers,
          updatedDoc.mostRecentMove, updatedDoc.otherMoves)

        // If there is no validateFn, every document is accepted. On rejection nothing is written
        // and null is returned.
        if (validateFn.isEmpty || validateFn.get.apply(hDoc)) {
          // The head is parsed separately because the String overload of += parses its own copy.
          // The diff against an empty object records every field, so replaying history from this
          // first revision rebuilds the whole document.
          val hDocDBO = toDBObject(serializer.serialize(hDoc))
          headDocumentsC += serializer.serialize(hDoc)
          val changes = merger.findChanges(new BasicDBObject(), hDocDBO)
          saveDocumentRevision(hDoc, changes, comment, hDoc.versionNum, updateTime)
          hDoc
        } else null

      } else {
        // Every non-Add operation needs the row lock. A null result means the lock could not be
        // taken within retryCount attempts, or there is no active row with this id.
        val dbHeadDBO: DBObject = lockRow(headDocumentsC, updatedDoc._id)
        if (dbHeadDBO != null) {
          // since we have a row lock, we can expect no other thread will try to modify the head until the lock is released.
          val newHeadDoc = makeNewHeadDoc(updatedDoc, storeOp, originalUpdateTime.get, makeNewVers, comment, updateTime, dbHeadDBO)
          val isSaveAllowed = (newHeadDoc != null) && (validateFn.isEmpty || validateFn.get.apply(newHeadDoc))
          // when the save is not allowed only the lock is released here; the revision is dropped below
          val updateObj = if (isSaveAllowed)
            toDBObject(serializer.serialize(newHeadDoc))
          else
            BasicDBObjectBuilder.start().push("$unset").add("dsLock", "").get()

          val returnNew = true
          // The query does not test dsLock, so it matches the row this call locked.
          val queryObj: DBObject = addActive(BasicDBObjectBuilder.start().add("_id", updatedDoc._id).get())
          val remove = false
          val upsert = false
          val fields = null
          val sort = null
          // With returnNew=true the row is returned as it is after the update. The result is null
          // if no active row with this id matched.
          val result = headDocumentsC.findAndModify(queryObj, fields, sort, remove, updateObj, returnNew, upsert)
          if (isSaveAllowed && result != null) {
            serializer.deserialize[DDHeadDocument](result.toJSON)
          } else {
            // A null newHeadDoc means makeNewHeadDoc wrote no revision, so there is nothing in the
            // history to undo.
            if (newHeadDoc != null) {
              // makeNewHeadDoc has already written the revision: take it out of the history again and
              // give the version's previous revision, if any, its last flag back
              documentHistoryC.remove(BasicDBObjectBuilder.start()
                .add("docId", updatedDoc._id).add("versionNum", newHeadDoc.versionNum).add("last", true).get())
              // Sorting by _id descending picks the most recently created remaining revision of
              // this version, because revision ids come from an increasing counter. If none
              // remain, nothing is updated, since upsert is false.
              documentHistoryC.findAndModify(addActive(BasicDBObjectBuilder.start()
                .add("docId", updatedDoc._id).add("versionNum", newHeadDoc.versionNum).get()),
                null, new BasicDBObject("_id", -1), false, BasicDBObjectBuilder.start().push("$set").add("last", true).get(), true, false)
            }
            // A null result here means the update matched no row, so neither the new head nor the
            // lock removal was applied.
            if (result == null) {
              log.error("Save failure for document id=" + updatedDoc._id + ", name=" + updatedDoc.name + ". Dropped change and did not clean up lock!")
            } else {
              log.warn("Did not save document document id=" + updatedDoc._id + ", name=" + updatedDoc.name + ". Lock cleanup result " + result)
            }
            // Every failure path returns null to the caller: lock not taken, merge conflict,
            // validation rejected, or write not applied.
            null
          }
        } else {
          log.warn("Could not lock document " + updatedDoc._id)
          null
        }
      }
    }

    /**
     * Status and exam info are always taken from the locked database row, never from the caller's
     * copy, so a document save cannot change them. If wStatus is missing, the cast hits null, and
     * makeNewHeadDoc's catch turns that into null.
     */
    private def getWStatusFromDocDBO(dbo: DBObject) = {
      serializer.deserialize[WrappedStatus](dbo.get("wStatus").asInstanceOf[DBObject].toJSON)
    }

    private def getWExamInfoFromDocDBO(dbo: DBObject) = {
      serializer.deserialize[WrappedExamInfo](dbo.get("wExamInfo").asInstanceOf[DBObject].toJSON)
    }

    private def makeNewHeadDoc(updatedDoc: DDHeadDocument, storeOp: DocumentStoreOp.Value,
                               originalUpdateTime: Date,
                               makeNewVers: Boolean, comment: String,
                               now: Date, dbHeadDBO: DBObject): DDHeadDocument = {
      try {

        val latestWStatus = getWStatusFromDocDBO(dbHeadDBO)
        val latestWExamInfo = getWExamInfoFromDocDBO(dbHeadDBO)

        // This is an optimistic concurrency check. The time the caller's copy was based on is
        // formatted and compared as a string with the head's stored updateTime. Both strings come
        // from the same serializer date format, and equal strings mean no one has saved since the
        // caller read the document.
        val revFromUpdateTS = serializer.formatDate(originalUpdateTime)
        val headUpdateTS = dbHeadDBO.get("updateTime").toString
        val updatedDBO = toDBObject(serializer.serialize(updatedDoc))

        // getInt throws if versionNum is missing, and the catch below turns that into a null
        // result.
        val lastVersNum = dbHeadDBO.asInstanceOf[BasicDBObject].getInt("versionNum")
        // For example, with the head at version 4, makeNewVers gives 5. Otherwise the save stays
        // at version 4 and adds another revision for 4, which saveDocumentRevision then makes that
        // version's last one.
        val newVersNum = if (makeNewVers) lastVersNum + 1 else lastVersNum

        if (headUpdateTS == revFromUpdateTS) {
          // No merge conflict -- proceed with save
          val changes = merger.findChanges(dbHeadDBO, updatedDBO)
          // A save with no changes still writes a new head and a revision with an empty change
          // set.
          if (!changes.isDifferent) {
            log.warn("Document has no changes. Simply updating version.")
          }
          /*** Create new head revision ***/
          val hDoc = DDHeadDocument(updatedDoc.projId, updatedDoc._id, newVersNum, now,
            updatedDoc.updaterId, updatedDoc.name, true, updatedDoc.docContent,
            latestWStatus, latestWExamInfo, updatedDoc.projDocNum, updatedDoc.createTime,
            updatedDoc.creatorId, updatedDoc.copyFromProjId, updatedDoc.copyFromDocId,
            updatedDoc.copyFromDocVers, updatedDoc.mostRecentMove, updatedDoc.otherMoves)

          /*** Save change details to history ***/
          saveDocumentRevision(hDoc, changes, comment, newVersNum, now)
          // The new head is returned, not yet written, so storeDocument can validate it before
          // replacing the row.
          hDoc

        } else if (storeOp == DocumentStoreOp.SaveWithMerge) {
          // Merge conflict detected and "SaveWithMerge" case
          mergeAndStoreRevision(updatedDoc, updatedDBO, comment, revFromUpdateTS, newVersNum, now,
            latestWStatus, latestWExamInfo)
        } else {
          // Merge conflict detected without merging requested
          // Abort, return nothing
          null
        }
      } catch {
        // Any exception, from parsing, casting or the merger, ends in null, so storeDocument takes
        // the path that only releases the lock.
        case ex: Exception =>
          log.error("Got an exception creating document!", ex)
          null
      }
    }

    private def mergeAndStoreRevision(updatedDoc: DDHeadDocument, hDocDBO: DBObject, comment: String,
                                      revFromUpdateTS: String, newVersNum: Int, now: Date,
                                      latestWStatus: WrappedStatus,
                                      latestWExamInfo: WrappedExamInfo): DDHeadDocument = {
      // Recreate common ancestor
      val query = BasicDBObjectBuilder.start()
        .add("docId", updatedDoc._id)
        .add("active", true)
        .push("updateTime").add("$lte", revFromUpdateTS).get()
      // The query selects the active revisions whose updateTime string is at or before the
      // caller's base time, so replaying them rebuilds the version the caller started from.
      log.info("=====> Recreating common ancestor during merge")
      val commonAncestor = recreateDocumentDBO(query)

      if (commonAncestor != null) {
        log.info("=====> Recreated common ancestor version " +
          commonAncestor.get("versionNum") + " from " + commonAncestor.get("updateTime"))
        // Identify changes since common ancestor
        log.info("=====> Identifying changes since common ancestor in current save request.")
        // revChanges holds what the caller changed relative to the common ancestor.
        val revChanges = merger.findChanges(commonAncestor, hDocDBO)
        log.info("=====> Identifying changes since common ancestor (missed changes) in current save request.")
        // missedChanges folds together every save made by others after the caller's base time.
        val missedChanges = mergeRevisionChangesAfter(updatedDoc._id, revFromUpdateTS)
        log.info("=====> Merging changes in current revision " +
          "with saved changes after common ancestor (missed canges).")
        // Merge changes with missed changes, if possible
        val mergedChanges = missedChanges.merge(revChanges)
        log.info("=====> Merging changes - Done. Check results.")
        if (mergedChanges.hasConflicts) {
          log.warn("Can not save due to conflicts! Details:\n\n" +
            "======================================================================\n\n" +
            "\n\nDocument being dropped:\n\n" + hDocDBO +
            "\n\nCommon Ancestor:\n\n" + commonAncestor +
            "\n\nChanges in dropped document:\n\n" + revChanges +
            "\n\nMissed change set:\n\n" + missedChanges +
            "\n\nConflicting Changes:\n\n" + mergedChanges.conflictChanges +
            "\n\n======================================================================\n\n")
          null
        } else {
          // The merge worked!
          log.info("Found non-conflicting merge! document revision: " +
            "docId=" + updatedDoc._id + ", version=" + updatedDoc.versionNum)
          // Only the caller's own changes are stored as the new revision. The missed changes are
          // already in history with earlier update times, so a replay in updateTime order applies
          // them first.
          val revCL = saveDocumentRevision(updatedDoc, revChanges, comment, newVersNum, now)
          log.info("Recreating revision to return to client: " +
            "docId=" + updatedDoc._id + ", version=" + updatedDoc.versionNum)
          // The stored content is rebuilt from history, so the caller gets the merged content, not
          // its own copy. .get throws if the rebuild yields nothing, and makeNewHeadDoc's catch
          // then turns that into null.
          val mergedRev = recreateDocumentRevisionFromVersionNum(updatedDoc.projId,
            revCL.docId, revCL.versionNum).get
          log.info("Recreating revision to return to client - DONE: " +
            "docId=" + updatedDoc._id + ", version=" + updatedDoc.versionNum)
          // The returned head combines the rebuilt name and content with the database's status and
          // exam info and the caller's creation, copy and move fields.
          DDHeadDocument(updatedDoc.projId, updatedDoc._id, mergedRev.versionNum,
            mergedRev.updateTime, mergedRev.updaterId, mergedRev.name, true,
            mergedRev.docContent, latestWStatus, latestWExamInfo,
            updatedDoc.projDocNum, updatedDoc.createTime, updatedDoc.creatorId,
            updatedDoc.copyFromProjId, updatedDoc.copyFromDocId, updatedDoc.copyFromDocVers,
            updatedDoc.mostRecentMove, updatedDoc.otherMoves)
        }
      } else {
        log.warn("Could not find common ancestor with query: " + query + ". Aborting merge attempt")
        null
      }
    }

    /**
     * The order matters: the last flag is first cleared on this version's existing revision, and
     * then the new row is inserted. Only the row added here then carries last for that version
     * number, which is what the last=true queries rely on to list one revision per version.
     */
    private def saveDocumentRevision(updatedDoc: DDHeadDocument, changes: ObjectChange,
                                     comment: String, newVersNum: Int, now: Date): ChangeList = {
      val revId = createId(IdField.Revision)
      val rev: ChangeList = new ChangeList(updatedDoc._id, revId, newVersNum, now,
        updatedDoc.updaterId, true, true, comment, changes)

      // unset last flag on previous version
      removeLastVersion(updatedDoc._id, newVersNum)
      // save details of current revision
      documentHistoryC += cSerializer.toDBObject(rev)
      rev
    }

    /**
     * The legacy update(query, update) call has multi=false, so at most one revision row is
     * changed.
     */
    private def removeLastVersion(docId: Int, vNum: Int) = {
      // update (unset) last field.
      val query: DBObject = addActive(BasicDBObjectBuilder.start()
        .add("docId", docId).add("versionNum", vNum).add("last", true).get())
      val update = BasicDBObjectBuilder.start().push("$set").add("last", false).get()
      documentHistoryC.update(query, update)
    }

    /**
      * Lock a row to perform a get-update for a data element thread-safely.
      * The lock is attempted retryCount times, sleeping retryPauseMS ms between attempts.
      * If the lock is not acquired after all attempts, this method will return null.
      *
      * Make sure to unlock the row when done!
      * {see #unlockRow(DBCollection, int, BasicDBObject)}
      *
      * @return locked row (DBObject) or null if locking operation failed.
      */
    protected[mongo] def lockRow(coll: DBCollection, eltId: Int): DBObject = {
      // The attempt counter starts at 0 in the log message. The loop returns at once on success,
      // and the pause also follows the last failed attempt before null is returned.
      var i = 0
      while (i < retryCount) {
        val lockedRow = tryToLockRow(coll, eltId)
        if (lockedRow != null) {
          return lockedRow
        } else {
          log.info("DB Operation: lock collection " + coll.getName + " row with _id=" + eltId + " failed " + i + " times. Sleeping for " + retryPauseMS)
          Thread.sleep(retryPauseMS)
        }
        i += 1
      }
      null
    }

    /**
      * Attempts to lock a row to block other attempts to get the row to update.
      * Locks are visible through the "dsLock" field -- when that field does not exist
      * there is no lock. If there is no lock the row will be locked.
      *
      * @param coll  - document collection
      * @param eltId - row id to lock
      * @return the locked object or null if locking failed.
      */
    private def tryToLockRow(coll: DBCollection, eltId: Int): DBObject = {
      // Matching and setting happen in one findAndModify, so two callers can never both see the
      // row unlocked and both lock it. Missing, inactive and already-locked rows all give null.
      val queryObj: DBObject = addActive(
        BasicDBObjectBuilder.start()
          .add("_id", eltId).push("dsLock").add("$exists", false).get()
      )
      val updateObj = BasicDBObjectBuilder.start().push("$set").add("dsLock", true).get()
      val returnNew = true
      val remove = false
      val upsert = false
      val fields = null
      val sort = null
      coll.findAndModify(queryObj, fields, sort, remove, updateObj, returnNew, upsert)
    }

    /**
      * Lock a row to perform a get-update for a data element thread-safely.
      * The lock is attempted retryCount times, sleeping retryPauseMS ms between attempts.
      * If the lock is not acquired after all attempts, this method will return null.
      *
      * Make sure to unlock the row when done!
      *
      * @return locked row (Document) or null if locking operation failed.
      */
    protected[mongo] def lockRow(coll: MongoCollection[Document], eltId: Int): Document = {
      var i = 0
      while (i < retryCount) {
        // This is the same lock, taken through the new API. By default findOneAndUpdate returns
        // the document as it was before the update, so the returned row has no dsLock field,
        // unlike the legacy variant.
        val lockedRow = coll.findOneAndUpdate(
          Filters.and(
            Filters.eq("active", true),
            Filters.eq("_id", eltId),
            Filters.not(Filters.exists("dsLock"))
          ),
          Updates.set("dsLock", true)
        )

        if (lockedRow != null) {
          return lockedRow
        } else {
          log.info("DB Operation: lock collection " + coll.getNamespace().getCollectionName +
            " row with _id=" + eltId + " failed " + i + " times. Sleeping for " + retryPauseMS)
          Thread.sleep(retryPauseMS)
        }
        i += 1
      }
      null
    }

    /**
      * Unlock a locked row.
      * Attempts to update the row with any changes in updateDBO while unlocking (i.e. removing the lock field "dsLock").
      * If updateDBO is null or empty, this method removes the lock field without changing anything else in the row.
      *
      * @param coll      - document collection
      * @param eltId     - row id to unlock
      * @param updateDBO - object containing changes to fields other than the lock
      * @return the updated object if successful, null otherwise.
      */
    protected[mongo] def unlockRow(coll: DBCollection, eltId: Int, updateDBO: BasicDBObject): DBObject = {
      // The query requires dsLock to exist, so unlocking a row that is not locked changes nothing
      // and returns null.
      val queryObj: DBObject = addActive(BasicDBObjectBuilder.start().add("_id", eltId).push("dsLock").add("$exists", true).get())
      val updateObj = BasicDBObjectBuilder.start().push("$unset").add("dsLock", "1").get()
      if (updateDBO != null && !updateDBO.isEmpty) {
        // Extra field changes are applied in the same write that removes the lock. For example,
        // {name: "x"} gives {$unset: {dsLock: "1"}, $set: {name: "x"}}.
        updateObj.put("$set", updateDBO)
      }
      val returnNew = true
      val remove = false
      val upsert = false
      val fields = null
      val sort = null
      log.info("Doing an unlock:\n   query: " + queryObj + "\n   update: " + updateObj)
      val result = coll.findAndModify(queryObj, fields, sort, remove, updateObj, returnNew, upsert)
      log.info("DB Operation: unlock collection " + coll.getName + " row with _id=" + eltId + " failed=" + (result == null) + " result: " + result)
      result
    }

    override def copyDocument(origProjId: Int, destProjId: Int, origDocId: Int, copyUserId: Int): Option[DDHeadDocument] = {
      // A single copy gets a new project document number, and its exam details are cleared.
      doCopyDocument(collection.mutable.Set(int2Integer(origProjId)), destProjId, origDocId, copyUserId, true, true)
    }

    /**
      * @param renumber - when true the copy gets a new project document number
      * @return copied document object
      */
    private def doCopyDocument(origProjIds: collection.mutable.Set[Integer], destProjId: Int, origDocId: Int, copyUserId: Int,
                               renumber: Boolean, excludeExamDetail: Boolean): Option[DDHeadDocument] = {
      // The source row is locked while it is read and turned into the copy, which keeps it from
      // changing while the copy is made; the copy is that row with its fields replaced.
      val docRow = lockRow(headDocumentsC, origDocId)
      log.info("Copy document. Locked row: " + origDocId + ".")
      if (docRow == null || !docRow.isInstanceOf[BasicDBObject]) {
        log.error("Copy failing! Can not lock document " + origDocId + " for copy!")
        None
      } else {
        val docBDBO = docRow.asInstanceOf[BasicDBObject]
        val origProjId = docBDBO.getInt("projId")
        // A document outside the allowed projects is unlocked again and not copied.
        if (!origProjIds.contains(origProjId)) {
          log.info("Can not copy document. Requested original project id is inconsistent with document project." +
            "Requested original projIds: " + origProjIds + " document original projId: " + origProjId)
          unlockRow(headDocumentsC, origDocId, new BasicDBObject())
          return None
        }
        val newDocId = createId(IdField.Document)
        val origVers = docBDBO.getInt("versionNum")

        // renumber=false keeps the source's projDocNum. copyAllDocuments relies on this and then
        // copies the source's counter to the destination project.
        val projDocNum = if (renumber) createProjNum(destProjId, ProjectNumber.Doc) else docBDBO.getInt("projDocNum")

        // update doc fields
        docRow.put("projId", destProjId)
        docRow.put("projDocNum", projDocNum)
        // With a new _id, inserting docRow creates a new row. The source row keeps its old content
        // and stays locked until the unlock below.
        docRow.put("_id", newDocId)
        docRow.put("creatorId", copyUserId)
        // createTime is stored as a string in the serializer's date format, like the other dates
        // written through the serializer.
        docRow.put("createTime", serializer.formatDate(new Date()))
        docRow.put("copyFromProjId", origProjId)
        docRow.put("copyFromDocId", origDocId)
        docRow.put("copyFromDocVers", origVers)

        // exclude exam details from copy
        if (excludeExamDetail) {
          log.info("Removing wExamInfo. Original: " + docRow.get("wExamInfo"))
          // This empty DocumentExamItems item map is the shape that isDBODocumentOnExam and
          // removeDocuments treat as not on any exam.
          docRow.put("wExamInfo", BasicDBObjectBuilder.start().push("examInfo")
            .add("jsonClass", "DocumentExamItems").add("itemMap", new BasicDBList).get)
          log.info("Removing wExamInfo. Updated: " + docRow.get("wExamInfo"))
        }
        // reset move info
        docRow.removeField("mostRecentMove")
        // The copy starts with no move history.
        docRow.put("otherMoves", new BasicDBList())
        // unlock new doc copy
        docRow.removeField("dsLock")

        log.info("Copy updated document. Saving revisions. updated doc: " + docRow)

        // create copy of document revisions
        copyDocumentRevisions(origDocId, newDocId)

        log.info("Copy finally adding the doc " + docRow)

        // Revisions are copied before the head row is inserted, and the head row no longer carries
        // dsLock, so the copy is inserted unlocked.
        headDocumentsC += docRow
        // The empty update means only the source's lock is removed.
        unlockRow(headDocumentsC, origDocId, new BasicDBObject())
        // The result comes from the in-memory row that was just inserted; nothing is read back
        // from the database.
        Some(serializer.deserialize[DDHeadDocument](docRow.toJSON))
      }
    }

    private def copyDocumentRevisions(origDocId: Int, newDocId: Int) = {
      // The query has no active filter, so deleted revisions are copied too.
      val query = BasicDBObjectBuilder.start().add("docId", origDocId).get()
      log.info("DB Operation: Copy all revisions for document: query=" + query)
      // Sorting by _id keeps the original order when new ids are drawn, so the copy's revision ids
      // rise in the same order. versionNum, updateTime and last flags are kept, so the copy can
      // rebuild the same versions.
      val findResult = documentHistoryC.find(query).sort(defaultIdSort)
      val copiedRevs = new ArrayBuffer[DBObject]()
      for (jsonObj <- findResult) {
        jsonObj.put("_id", createId(IdField.Revision))
        jsonObj.put("docId", newDocId)
        log.info("Copying revision: " + jsonObj)
        copiedRevs += jsonObj
      }
      log.info("DB Operation: Copied " + findResult.length + " revisions from " + origDocId + " to " + newDocId)
      documentHistoryC ++= copiedRevs
    }

    /**
      * @return copied documents (can be in different order!)
      */
    override def copyDocuments(origProjIds: collection.mutable.Set[Integer], destProjId: Int, origDocIds: Seq[Integer], copyUserId: Int): Seq[DDHeadDocument] = {
      // Documents that fail to copy are skipped without error, so the result can be shorter than
      // origDocIds.
      val result = new ArrayBuffer[DDHeadDocument]()
      origDocIds.foreach {
        x =>
          val copied = doCopyDocument(origProjIds, destProjId, x, copyUserId, true, true)
          if (copied.isDefined) result += copied.get
      }
      result
    }

    /**
     * Copies every active document of a project, keeping the project document numbers and exam
     * details.
     */
    def copyAllDocuments(origProjId: Int, destProjId: Int, copyUserId: Int): Boolean = {
      var success = true
      // get all doc ids from project
      val query = addActive(new BasicDBObject("projId", origProjId))
      // Only _id is fetched, because doCopyDocument reads and locks each full row itself.
      val docIdResults = headDocumentsC.find(query, new BasicDBObject("_id", 1))
      for (jsonObj <- docIdResults) {
        val docId = getIntValue(jsonObj, "_id")
        val result = doCopyDocument(collection.mutable.Set(int2Integer(origProjId)), destProjId, docId, copyUserId, false, false)
        log.info("Copy for docId=" + docId + " was " + result + " success? " + result.isDefined)
        // Once any copy fails, success stays false, but the loop still tries the remaining
        // documents.
        success = success && result.isDefined
      }
      log.info("Copied " + docIdResults.count() + " documents. success=" + success)
      docIdResults.close()
      // This sets the destination's document counter to the source's value, so numbers for new
      // documents continue after the copied ones.
      copyProjNum(origProjId, destProjId, ProjectNumber.Doc)
      success
    }

    /**
      * Move a single document.
      *
      * @param checkExams - when true a check will be made to ensure the document does not appear on any exams
      *                   a document is allowed to appear on exams contains in ignoreExamIds when checkExams is true
      */
    private def doMoveDocument(origProjIds: collection.mutable.Set[Integer], destProjId: Int, origDocId: Int,
                               moveUserId: Int, checkExams: Boolean,
                               ignoreExamIds: collection.mutable.Set[Integer]): Option[DDHeadDocument] = {
      log.info("Move document. Locking row: " + origDocId + ".")
      val docRow = lockRow(headDocumentsC, origDocId)
      log.info("Move document. Locked row: " + origDocId + ".")
      if (docRow == null || !docRow.isInstanceOf[BasicDBObject]) {
        log.error("Move failing! Can not lock document " + origDocId + " for copy!")
        None
      } else {
        val docBDBO = docRow.asInstanceOf[BasicDBObject]
        val origProjId = docBDBO.getInt("projId")
        // A move into the same project is refused, which keeps it from drawing a new number and
        // adding a move record for nothing.
        if (origProjId == destProjId) {
          log.info("Can not move document. Source and destination project are the same. ID: " + origProjId)
          unlockRow(headDocumentsC, origDocId, new BasicDBObject())
          return None
        }
        if (!origProjIds.contains(origProjId)) {
          log.info("Can not move document. Requested original project id is inconsistent with document project." +
            "Requested original projIds: " + origProjIds + " document original projId: " + origProjId)
          unlockRow(headDocumentsC, origDocId, new BasicDBObject())
          return None
        }
        // Each refusal path removes the lock before returning None.
        if (checkExams && isDBODocumentOnExam(docBDBO, ignoreExamIds)) {
          log.info("Can not move document that appears on exam. Doc ID: " + origDocId)
          unlockRow(headDocumentsC, origDocId, new BasicDBObject())
          return None
        }

        val origVers = docBDBO.getInt("versionNum")
        // The document gets the next number in the destination project, and its old number in the
        // source project is not reused.
        val projDocNum = createProjNum(destProjId, ProjectNumber.Doc)

        // update doc fields
        docRow.put("projId", destProjId)
        docRow.put("projDocNum", projDocNum)
        // update move info
        val oldMostRecentMove = docRow.get("mostRecentMove")
        // The previous move is appended to otherMoves, which must then be a list. For example, on
        // a second move the first move's record goes into otherMoves and the new record becomes
        // mostRecentMove.
        if (oldMostRecentMove != null) {
          val otherMoves = docRow.get("otherMoves").asInstanceOf[BasicDBList]
          otherMoves.add(oldMostRecentMove)
        }
        val newMostRecentMove = DDMoveDetail(new Date(), moveUserId, origVers, origProjId, destProjId)
        docRow.put("mostRecentMove", toDBObject(serializer.serialize(newMostRecentMove)))

        log.info("Moving document. Recording move detail: " + newMostRecentMove)
        // unlock moved doc
        docRow.removeField("dsLock")

        log.info("Moving document. updated doc: " + docRow)
        // save replaces the whole row by _id, and with dsLock already removed it writes the move
        // and releases the lock in one operation. A move adds no revision and does not change
        // versionNum.
        headDocumentsC.save(docRow)
        Some(serializer.deserialize[DDHeadDocument](docRow.toJSON))
      }
    }

    /**
     * Walks wExamInfo.examInfo.itemMap and returns true at the first entry whose "_1" exam id is
     * not in ignoreExamIds. Any missing level of that path means the document is on no exam. An
     * entry with a non-numeric "_1" reads as -1, which counts as an exam unless -1 is ignored.
     */
    private def isDBODocumentOnExam(docDBO: BasicDBObject, ignoreExamIds: collection.mutable.Set[Integer]): Boolean = {
      if (docDBO != null) {
        val wExamInfo = docDBO.get("wExamInfo").asInstanceOf[BasicDBObject]
        if (wExamInfo != null) {
          val xi = wExamInfo.get("examInfo").asInstanceOf[BasicDBObject]
          if (xi != null) {
            val itemMap = xi.get("itemMap")
            if (itemMap != null && itemMap.isInstanceOf[BasicDBList]) {
              val dbl = itemMap.asInstanceOf[BasicDBList]
              var i = 0
              while (i < dbl.size()) {
                val dbo = dbl.get(i).asInstanceOf[DBObject]
                val examId = getIntValue(dbo, "_1")
                if (!ignoreExamIds.contains(examId)) return true
                i += 1
              }
            }
          }
        }
      }
      false
    }

    /**
      * @return document that has been moved if successful, None otherwise
      */
    override def moveDocument(origProjId: Int, destProjId: Int, origDocId: Int, moveUserId: Int): Option[DDHeadDocument] = {
      log.info("DB Operation: move document with _id=" + origDocId + " to project " + destProjId)
      // A single move checks exams with an empty ignore set, so any exam entry blocks the move.
      doMoveDocument(collection.mutable.Set(int2Integer(origProjId)), destProjId, origDocId, moveUserId, true, collection.mutable.Set[Integer]())
    }

    /**
      * @return moved documents
      */
    override def moveDocuments(origProjIds: collection.mutable.Set[Integer], destProjId: Int,
                               origDocIds: Seq[Integer], ignoreExamIds: collection.mutable.Set[Integer],
                               moveUserId: Int): Seq[DDHeadDocument] = {
      log.info("DB Operation: move documents with _ids=" + origDocIds + " to project " + destProjId)
      val result = new ArrayBuffer[DDHeadDocument]()
      origDocIds.foreach {
        x =>
          // Documents that fail to move are skipped, so the result holds only those actually
          // moved.
          val moved = doMoveDocument(origProjIds, destProjId, x, moveUserId, true, ignoreExamIds)
          if (moved.isDefined) result += moved.get
      }
      result
    }

    /**
      * @return true if every document was moved
      */
    protected[mongo] def moveAllDocuments(origProjIds: collection.mutable.Set[Integer], destProjId: Int, moveUserId: Int): Boolean = {
      // Both negative numbers turn off skip and limit in doFindDocumentCursor, and the empty JSON
      // object adds no filter, so every active document of the projects is listed.
      val docIds = findHeadDocumentIds(origProjIds, DDFindOptions(-1, -1, None, "{}"))
      log.info("DB Operation: move all documents from projects: " + origProjIds + ". Found docs: " + docIds)
      // Exam checks are off here, so documents on exams are moved too. map runs over every id
      // before find looks for a failure. The result is true when no move failed, including when
      // there were no documents.
      docIds.map { id => doMoveDocument(origProjIds.to[collection.mutable.Set], destProjId, id, moveUserId, false, collection.mutable.Set[Integer]()).isDefined
      }.find(!_).isEmpty
    }

    /**
      * @return removed document id on success, -1 otherwise
      */
    override def removeDocument(projId: Int, docId: Int, removerId: Int, comment: String): Int = {
      // The id is returned only when exactly one row was removed. A document on an exam, in
      // another project, or already removed gives -1.
      val result = removeDocuments(collection.mutable.Set[Integer](projId), Seq[Integer](docId), removerId, comment)
      if (result.size == 1) result.apply(0) else -1
    }

    override def removeDocuments(projIds: collection.mutable.Set[Integer], docIds: Seq[Integer], removerId: Int, comment: String): Seq[Integer] = {
      // The query allows only documents in the given projects that are on no exam; these are the
      // three $or cases below.
      val projQuery = getProjIdDBO(projIds)

      val dbl = new BasicDBList
      // either wExamInfo doesn't have a examInfo field or it's null or it's itemMap field is a zero length list
      dbl.add(new BasicDBObject("wExamInfo.examInfo", null))
      dbl.add(BasicDBObjectBuilder.start.push("wExamInfo.examInfo").add("$exists", false).get)
      // Equality with an empty list matches only an itemMap that is exactly [].
      dbl.add(new BasicDBObject("wExamInfo.examInfo.itemMap", new BasicDBList))

      projQuery.put("$or", dbl)
      // remove the head documents
      val result = doRemove(docIds, removerId, comment, headDocumentsC, "_id", projQuery)
      if (result.length > 0) {
        // remove the revisions / history for head documents
        val historyResult = doRemove(result, removerId, comment, documentHistoryC, "docId", new BasicDBObject())
        log.info("Removed " + result.length + " documents from head and " + historyResult.length + " documents from the history")
        log.debug("Head document removed: \n" + result + "\nHistory documents removed\n" + historyResult)
      }
      result
    }

    /**
      * @return IDs of removed elements
      */
    protected[mongo] def doRemove(ids: Seq[Integer], removerId: Int, comment: String,
                                  dbCollection: DBCollection, idKey: String,
                                  auxQueryItems: DBObject): Seq[Integer] = {
      // The query is {idKey: {$in: ids}, active: true} plus the auxiliary items; an auxiliary key
      // with the same name replaces the built one.
      log.info("DB Operation: doRemove: from=" + dbCollection.getName + " key=" + idKey + " IDs=" + ids)
      val idDBList = new BasicDBList()
      ids.foreach(idDBList.add(_))
      val query = BasicDBObjectBuilder.start()
        .push(idKey).add("$in", idDBList).pop()
        .add("active", true).get()
      query.putAll(auxQueryItems.toMap)
      doRemove(query, removerId, comment, dbCollection, idKey)
    }

    protected[mongo] def doRemove(query: DBObject, removerId: Int, comment: String,
                                  dbCollection: DBCollection, idKey: String): Seq[Integer] = {
      val update = makeRemoveUpdateQuery(removerId, comment)
      log.info("DB Operation: doRemove: query=" + query + ", update=" + update)
      try {
        // With upsert=false and multi=true, every matching row is deactivated and no row is
        // created.
        val result = dbCollection.update(query, update, false, true)
        log.info("DB Operation: doRemove: result: " + result)
        // The ids are found again by running the same query with active flipped to false. This
        // lists every row that matches the other criteria and is now inactive, which also includes
        // rows removed before this call.
        getRemovedIDs(query, idKey, dbCollection)
      } catch {
        // A write error returns an empty list, so callers treat the removal as having done
        // nothing.
        case ex: MongoException =>
          log.warn("DB Operation: doRemove: DB write error collection=" + dbCollection.getName +
            ", IDs=" + query + ", removerId=" + removerId, ex)
          new ArrayBuffer[Integer]()
      }
    }

    /**
      * Long ID variant of doRemove.
      */
    protected[mongo] def doRemoveL(ids: Seq[java.lang.Long], removerId: Int, comment: String,
                                   dbCollection: DBCollection, idKey: String,
                                   auxQueryItems: DBObject): Seq[java.lang.Long] = {
      // This is the same as doRemove, for collections whose ids are stored as Long.
      log.info("DB Operation: doRemove: from=" + dbCollection.getName + " key=" + idKey + " IDs=" + ids)
      val idDBList = new BasicDBList()
      ids.foreach(idDBList.add(_))
      val query = BasicDBObjectBuilder.start()
        .push(idKey).add("$in", idDBList).pop()
        .add("active", true).get()
      query.putAll(auxQueryItems.toMap)
      doRemoveL(query, removerId, comment, dbCollection, idKey)
    }

    protected[mongo] def doRemoveL(query: DBObject, removerId: Int, comment: String,
                                   dbCollection: DBCollection, idKey: String): Seq[java.lang.Long] = {
      val update = makeRemoveUpdateQuery(removerId, comment)
      log.info("DB Operation: doRemove: query=" + query + ", update=" + update)
      try {
        val result = dbCollection.update(query, update, false, true)
        log.info("DB Operation: doRemove: result: " + result)
        getRemovedIDsL(query, idKey, dbCollection)
      } catch {
        case ex: MongoException =>
          log.warn("DB Operation: doRemove: DB write error collection=" + dbCollection.getName +
            ", IDs=" + query + ", removerId=" + removerId, ex)
          new ArrayBuffer[java.lang.Long]()
      }
    }

    /**
     * The removal is soft: it sets active=false and records a formatted delete time, the remover
     * and the comment, and rows are never physically deleted.
     */
    private def makeRemoveUpdateQuery(removerId: Int, comment: String): DBObject = {
      val updateTime = serializer.formatDate(new Date())
      BasicDBObjectBuilder.start().push("$set")
        .add("active", false)
        .add("deleteTime", updateTime)
        .add("deletedByUserId", removerId)
        .add("deletedComment", comment).get
    }

    /**
      * @param query - must return only elements where active = true
      */
    private def getRemovedIDs(query: DBObject, idKey: String, dbCollection: DBCollection): Seq[Integer] = {
      // This changes the caller's query object: active is overwritten with false before the
      // follow-up find.
      query.asInstanceOf[BasicDBObject].put("active", boolean2Boolean(false))
      val validationFilter = BasicDBObjectBuilder.start().add(idKey, 1).get()
      val validationResults = dbCollection.find(query, validationFilter)
      val retIds = new ArrayBuffer[Integer]
      for (jsonObj <- validationResults) {
        retIds += getIntValue(jsonObj, idKey)
      }
      validationResults.close()
      retIds
    }

    /**
      * @param query - must return only elements where active = true
      */
    private def getRemovedIDsL(query: DBObject, idKey: String, dbCollection: DBCollection): Seq[java.lang.Long] = {
      query.asInstanceOf[BasicDBObject].put("active", boolean2Boolean(false))
      val validationFilter = BasicDBObjectBuilder.start().add(idKey, 1).get()
      val validationResults = dbCollection.find(query, validationFilter)
      val retIds = new ArrayBuffer[java.lang.Long]
      for (jsonObj <- validationResults) {
        retIds += getLongValue(jsonObj, idKey)
      }
      validationResults.close()
      retIds
    }

    private def doFindOneHeadDocument(query: DBObject, orderCriteria: DBObject): Option[DDHeadDocument] = {
      // With no order criteria, findOne returns whichever active row matches first, with all
      // fields.
      val jsonOObj = Option(headDocumentsC.findOne(addActive(query), null, orderCriteria))

      jsonOObj match {
        case Some(jsonVal) =>
          Option(serializer.deserialize[DDHeadDocument](jsonVal.toJSON))
        case None =>
          None
      }
    }

    override def findHeadDocument(projIds: collection.mutable.Set[Integer], id: Int): Option[DDHeadDocument] = {
      // The id filter and the project filter have no key in common, so toActiveQueryObj merges
      // them into one object with active=true.
      val query = toActiveQueryObj(new BasicDBObject("_id", id), getProjIdDBO(projIds))
      doFindOneHeadDocument(query, null)
    }

    override def findHeadDocument(id: Int): Option[DDHeadDocument] = {
      // This lookup does not check the project.
      doFindOneHeadDocument(new BasicDBObject("_id", id), null)
    }

    /**
     * Builds {projId: {$in: [...]}}; an empty set matches no document.
     */
    private def getProjIdDBO(projIds: Iterable[Integer]): DBObject = {
      val projIdsDbArr = new BasicDBList()
      projIds.foreach(projIdsDbArr.add(_))
      BasicDBObjectBuilder.start().push("projId").add("$in", projIdsDbArr).get
    }

    /**
      * @return - list of document with only a few of the fields populated (defined in lwProjections)
      */
    override def findLightweightHeadDocuments(projIds: collection.mutable.Set[Integer], projectionTypeHint: String,
                                              opts: DDFindOptions): Seq[DDHeadDocument] = {
      doFindHeadDocuments(getProjIdDBO(projIds), Some(projectionTypeHint), opts)
    }

    override def findLightweightHeadDocuments(projId: Int, docIds: Seq[Integer],
                                              projectionTypeHint: String): Seq[DDHeadDocument] = {
      val docIdsDbArr = new BasicDBList()
      docIds.foreach(docIdsDbArr.add(_))
      val query = BasicDBObjectBuilder.start().add("projId", projId).push("_id").add("$in", docIdsDbArr).get
      doFindHeadDocuments(query, Some(projectionTypeHint), DDFindOptions())
    }

    override def findLightweightHeadDocuments(docIds: Seq[Integer], projectionTypeHint: String): Seq[DDHeadDocument] = {
      val docIdsDbArr = new BasicDBList()
      docIds.foreach(docIdsDbArr.add(_))
      val query = BasicDBObjectBuilder.start().push("_id").add("$in", docIdsDbArr).get
      doFindHeadDocuments(query, Some(projectionTypeHint), DDFindOptions())
    }

    override def findHeadDocuments(projIds: collection.mutable.Set[Integer], opts: DDFindOptions): Seq[DDHeadDocument] = {
      doFindHeadDocuments(getProjIdDBO(projIds), None, opts)
    }

    override def findHeadDocuments(docIds: Seq[Integer]): Seq[DDHeadDocument] = {
      val docIdsDbArr = new BasicDBList()
      docIds.foreach(docIdsDbArr.add(_))
      val query = BasicDBObjectBuilder.start().push("_id").add("$in", docIdsDbArr).get
      doFindHeadDocuments(query, None, DDFindOptions())
    }

    override def findHeadDocuments(projId: Int, docIds: Seq[Integer]): Seq[DDHeadDocument] = {
      val docIdsDbArr = new BasicDBList()
      docIds.foreach(docIdsDbArr.add(_))
      val query = BasicDBObjectBuilder.start("projId", projId).push("_id").add("$in", docIdsDbArr).get
      doFindHeadDocuments(query, None, DDFindOptions())
    }

    private def doFindHeadDocuments(query: DBObject, newTypeHint: Option[String], opts: DDFindOptions): Seq[DDHeadDocument] = {
      val ret = new ArrayBuffer[DDHeadDocument]
      // An unknown hint gives an empty projection, so full rows are read but still get the hint as
      // their docContent class.
      val projectionDBO: DBObject = if (newTypeHint != None) lwProjections.get(newTypeHint.get).getOrElse(new BasicDBObject()) else new BasicDBObject()

      val results = doFindDocumentCursor(headDocumentsC, query, projectionDBO, opts)
      if (newTypeHint != None) {
        for (jsonObj <- results) {
          ret += deserializeProjectedDocumentDBO[DDHeadDocument](newTypeHint.get, jsonObj)
        }
      } else {
        for (jsonObj <- results) {
          ret += serializer.deserialize[DDHeadDocument](jsonObj.toJSON)
        }
      }
      results.close()
      ret
    }

    /**
     * Returns only the ids, using the same filtering, sort and paging as the full head queries.
     */
    override def findHeadDocumentIds(projIds: collection.mutable.Set[Integer], opts: DDFindOptions): Seq[Integer] = {
      val query = getProjIdDBO(projIds)
      val projectionDBO = new BasicDBObject("_id", 1)
      val ret = new scala.collection.mutable.MutableList[Integer]
      val results = doFindDocumentCursor(headDocumentsC, query, projectionDBO, opts)

      for (jsonObj <- results) {
        ret += jsonObj.asInstanceOf[BasicDBObject].getInt("_id")
      }
      results.close()
      ret
    }

    /**
      * @return sort object
      */
    protected[mongo] def getSort(opts: DDFindOptions): Bson = getSort(opts.sort)

    /**
     * The requested field sorts first and _id breaks ties in the same direction. For example, name
     * descending gives {name: -1, _id: -1}.
     */
    protected[mongo] def getSort(sort: Option[DDSortDetail]): Bson = {
      if (sort.isDefined) {
        val sortV = sort.get
        val ascNum = if (sortV.asc) 1 else -1
        BasicDBObjectBuilder.start(sortV.field, ascNum).add("_id", ascNum).get.asInstanceOf[BasicDBObject]
      }
      else {
        defaultIdSort
      }
    }

    protected[mongo] def getSortDBO(opts: DDFindOptions): BasicDBObject = getSortDBO(opts.sort)

    protected[mongo] def getSortDBO(sort: Option[DDSortDetail]): BasicDBObject = {
      if (sort.isDefined) {
        val sortV = sort.get
        val ascNum = if (sortV.asc) 1 else -1
        BasicDBObjectBuilder.start(sortV.field, ascNum).add("_id", ascNum).get.asInstanceOf[BasicDBObject]
      }
      else {
        defaultIdSort
      }
    }

    private def doFindDocumentCursor(dbColl: DBCollection, query: DBObject, projectionObj: DBObject, opts: DDFindOptions):
    com.mongodb.DBCursor = {
      // The caller's JSON query is combined with the built query through toActiveQueryObj, so a
      // key present in both becomes an $and rather than one replacing the other.
      val finalQuery: DBObject = toActiveQueryObj(toDBObject(opts.query), query)
      val sort = getSortDBO(opts)
      log.debug("DB Operation: Find documents: Query=" + query +
        "\n                                  Full Query=" + finalQuery +
        "\n                                  jsonProjection=" + projectionObj +
        "\n\t\t\t\t\t\t\t\t  sort=" + sort)

      var cursor: DBCursor = dbColl.find(finalQuery, projectionObj).sort(sort)
      // An offset of 0 or more is applied, and 0 skips nothing. A limit of 0 or less means no
      // limit.
      if (opts.offset >= 0) {
        cursor = cursor.skip(opts.offset)
      }
      if (opts.limit > 0) {
        cursor = cursor.limit(opts.limit)
      }
      cursor
    }

    def deserializeProjectedDocument[DocType <: DocumentBase](newTypeHint: String, doc: org.bson.Document,
                                                             clazz: Class[DocType]): DocType = {
      // This builds the Manifest from the Class so that Java callers can use the implicit variant.
      deserializeProjectedDocument[DocType](newTypeHint, doc)(Manifest.classType[DocType](clazz))
    }

    def deserializeProjectedDocument[DocType <: DocumentBase](newTypeHint: String, doc: org.bson.Document)
                                                             (implicit m: Manifest[DocType]): DocType = {
      if (newTypeHint != null) {
        // With a hint, docContent must be present, and its stored class name is replaced; a null
        // hint keeps the stored one.
        doc.get("docContent").asInstanceOf[org.bson.Document].append("jsonClass", newTypeHint)
      }
      serializer.deserialize[DocType](doc.toJson)
    }

    private def deserializeProjectedDocumentDBO[DocType <: DocumentBase](newTypeHint: String, dbo: DBObject)
                                                                        (implicit m: Manifest[DocType]): DocType = {
      if (newTypeHint != null) {
        dbo.get("docContent").asInstanceOf[BasicDBObject].put("jsonClass", newTypeHint)
      }
      serializer.deserialize[DocType](dbo.toJSON)
    }

    def isDocInProject(projIds: Iterable[Integer], docId: Int): Boolean = {
      val query: DBObject = toActiveQueryObj(new BasicDBObject("_id", docId), getProjIdDBO(projIds))
      // True when at least one active head row has this id and one of the project ids.
      val count = headDocumentsC.count(query)
      count > 0
    }

    override def findDocumentRevisionChangesByRevId(projIds: collection.mutable.Set[Integer], docId: Int, id: Int): Option[ChangeList] = {
      if (isDocInProject(projIds, docId)) {
        // The revision must also belong to docId, so a revision id from another document returns
        // None.
        val query: DBObject = BasicDBObjectBuilder.start().add("_id", id).add("docId", docId).get
        addActive(query)
        val jsonOObj = Option(documentHistoryC.findOne(query))
        cSerializer.changeListFromDBOOpt(jsonOObj)
      } else {
        None
      }
    }

    override def findDocumentRevisionChanges(projIds: Seq[Integer], docId: Int, versNum: Int): Option[ChangeList] = {
      if (isDocInProject(projIds, docId)) {
        val query: DBObject = BasicDBObjectBuilder.start().add("docId", docId).add("active", true).
          add("last", true).add("versionNum", versNum).get
        log.info("DB Operation: Find revision with versionNumber:  query=" + query)
        // If several revisions of this version are flagged last, the one with the latest
        // updateTime is returned.
        val jsonOObj = Option(documentHistoryC.findOne(query, null, new BasicDBObject("updateTime", -1)))
        cSerializer.changeListFromDBOOpt(jsonOObj)
      } else {
        None
      }
    }

    override def recreateDocumentRevisionFromId(projIds: collection.mutable.Set[Integer], docId: Int, revId: Int): Option[DDDocumentRevision] = {
      // This works because revision ids rise in save order: the revisions with _id at or below
      // revId are exactly those saved up to that revision.
      val query = BasicDBObjectBuilder.start().add("docId", docId)
        .add("active", true).push("_id").add("$lte", revId).get
      recreateDocument(projIds, docId, query)
    }

    override def recreateDocumentRevisionFromVersionNum(projIds: collection.mutable.Set[Integer], docId: Int, versNum: Int): Option[DDDocumentRevision] = {
      val query = BasicDBObjectBuilder.start().add("docId", docId)
        .add("active", true).push("versionNum").add("$lte", versNum).get
      recreateDocument(projIds, docId, query)
    }

    private def recreateDocument(projIds: collection.mutable.Set[Integer], docId: Int, query: DBObject): Option[DDDocumentRevision] = {
      // The rebuild happens before the project check. A null rebuild ends in the catch and yields
      // None, because toJSON on null fails.
      val recreatedDocDBO = recreateDocumentDBO(query)
      if (isDocInProject(projIds, docId)) {
        try {
          Option(serializer.deserialize[DDDocumentRevision](recreatedDocDBO.toJSON))
        } catch {
          case ex: Exception =>
            log.error("Error recreating document. JSON\n     {" + recreatedDocDBO + ".toJSON}")
            None
        }
      } else {
        None
      }
    }

    /**
      * @return All merged changes together in one ObjectChange
      */
    private def mergeRevisionChangesAfter(docId: Int, startTS: String): ObjectChange = {
      // Only changes and updateTime are fetched, and the updateTime comparison is done on strings.
      val projection = BasicDBObjectBuilder.start().add("changes", 1).add("updateTime", 1).get()

      val query = BasicDBObjectBuilder.start()
        .add("docId", docId)
        .add("active", true)
        .push("updateTime").add("$gt", startTS).get()
      log.info("--------------> Retrieve saved changes after common ancestor with query: " + query + " and projection " + projection)

      val findResult = documentHistoryC.find(query, projection).sort(new BasicDBObject("updateTime", 1))

      // Changes are folded in ascending updateTime order, starting from an empty change; with no
      // later saves, an empty ObjectChange is returned.
      var mergedChanges = new ObjectChange()

      for (revDBObj <- findResult) {
        val revChanges = cSerializer.oChangeFromDBO(revDBObj.get("changes").asInstanceOf[BasicDBObject])
        val changeTime = revDBObj.get("updateTime")
        log.debug("--------------> Merging saved change from " + changeTime + ". Change: " + revChanges)
        mergedChanges = mergedChanges.merge(revChanges)
        log.debug("--------------> Merged saved change from " + changeTime + ". Merge result: " + mergedChanges)
      }
      mergedChanges
    }

    private def recreateDocumentDBO(query: DBObject): DBObject = {
      try {
        log.info("--------------> Recreating document. Retrieve changes with query: " + query)
        val findResult = documentHistoryC.find(query).sort(new BasicDBObject("updateTime", 1))

        // The document is rebuilt from an empty object by applying each revision's changes in
        // updateTime order.
        var recreatedDBObj = new BasicDBObject()

        for (revDBObj <- findResult) {
          val revChanges = cSerializer.oChangeFromDBO(revDBObj.get("changes").asInstanceOf[BasicDBObject])
          log.debug("--------------> Merging changes: " + revChanges)
          recreatedDBObj = merger.applyObjectChanges(revChanges, recreatedDBObj)
          log.debug("--------------> Merged changes: " + recreatedDBObj)
        }
        // count() asks the server for the number of rows matching the query; with none, there is
        // no document to rebuild.
        if (findResult.count() < 1) {
          log.warn("Can not recreate document. No previous revision found!")
          null
        } else {
          // The newest revision row supplies the metadata, such as versionNum, updateTime and
          // updaterId. Its changes field is dropped, and only name and docContent come from the
          // replay.
          var consolidatedDBObj = findResult.last
          consolidatedDBObj.removeField("changes")
          consolidatedDBObj.put("name", recreatedDBObj.getString("name"))
          consolidatedDBObj.put("docContent", recreatedDBObj.get("docContent"))
          consolidatedDBObj
        }
      } catch {
        // Any failure while replaying returns null, which both callers treat as "no revision
        // found".
        case e: Exception =>
          log.error("Error recreating document!", e)
          null
      }
    }

    override def findDocumentRevisionChangeList(projIds: collection.mutable.Set[Integer], docId: Int): Seq[ChangeListDescriptor] = {
      val ret = new ArrayBuffer[ChangeListDescriptor]
      // Only rows flagged last are listed, so there is one descriptor per version, in creation
      // order.
      if (isDocInProject(projIds, docId)) {
        val query = BasicDBObjectBuilder.start().add("docId", docId)
          .add("active", true).add("last", true).get
        log.info("DB Operation: Find all revisions for document: query=" + query)
        val findResult = documentHistoryC.find(query).sort(defaultIdSort)

        for (jsonObj <- findResult) {
          ret += cSerializer.changeListDescriptorFromDBOOpt(Some(jsonObj)).get
        }
        findResult.close()
      }
      ret
    }

    override def findDocumentRevisionChangeList(projIds: collection.mutable.Set[Integer], docId: Int,
                                                opts: DDFindOptions): Seq[ChangeListDescriptor] = {
      val query = BasicDBObjectBuilder.start().add("docId", docId)
        .add("last", true).add("active", true).get
      val ret = new ArrayBuffer[ChangeListDescriptor]
      if (isDocInProject(projIds, docId)) {
        // Revision rows are read with the descriptor projection, and the caller's options add
        // filtering, sort and paging.
        val dbCur: DBCursor = doFindDocumentCursor(documentHistoryC, query, lwRProjection, opts)
        for (jsonObj <- dbCur) {
          ret += cSerializer.changeListDescriptorFromDBO(jsonObj.asInstanceOf[BasicDBObject])
        }
        dbCur.close()
      }
      ret
    }

    override def createId(idType: IdField.Value): Int = {
      claimIds(idType, 1)
    }

    /**
      * @return last id in the range claimed, -1 if no sequence object was returned
      */
    def claimIds(idType: IdField.Value, increment: Int): Int = {
      val returnNew = true
      val upsert = true
      val remove = false
      val fields = null
      val sort = null
      val query = new BasicDBObject("_id", idType.toString())
      val update = BasicDBObjectBuilder.start().push("$inc").add("seq", increment).get
      val sequenceOObj = Option(sequenceC.findAndModify(query, fields, sort, remove, update, returnNew, upsert))
      sequenceOObj match {
        case Some(sequenceVal) =>
          getIntValue(sequenceVal, "seq")
        case None =>
          -1
      }
    }

    /**
     * Numbers parsed from JSON can come back as Double, so 3.0 is read as 3. A Long, a missing key
     * or a null object all give -1.
     */
    protected[mongo] def getIntValue(dbo: DBObject, key: String): Int = {
      if (dbo != null) {
        val oVal = dbo.get(key)
        oVal match {
          case dVal: java.lang.Double => dVal.intValue()
          case iVal: Integer => iVal.intValue()
          case _ => -1
        }

      } else {
        -1
      }
    }

    protected[mongo] def getLongValue(dbo: DBObject, key: String): Long = {
      if (dbo != null) {
        val oVal = dbo.get(key)
        oVal match {
          case dVal: java.lang.Double => dVal.longValue()
          case iVal: Integer => iVal.longValue()
          case _ => -1L
        }
      } else {
        -1
      }
    }

    /**
     * This copies the source project's counter value into the destination's counter row for the
     * same number type, overwriting it or creating the row. A source with no counter, or a value
     * of 0 or less, leaves the destination unchanged.
     */
    protected[mongo] def copyProjNum(origProjId: Int, destProjId: Int, numType: ProjectNumber.Value) {
      val returnNew = true
      val upsert = true
      val remove = false
      val fields = null
      val sort = null
      val keyName = numType.toString
      val origSeqInt = getIntValue(projSeqC.findOne(new BasicDBObject("_id", origProjId)), keyName)
      if (origSeqInt > 0) {
        val update = BasicDBObjectBuilder.start().push("$set").add(keyName, origSeqInt).get
        Option(projSeqC.findAndModify(new BasicDBObject("_id", destProjId), fields, sort, remove, update, returnNew, upsert))
      } else {
        log.warn("Could no update sequence during copy. origProjId" + origProjId + " destProjId=" + destProjId)
      }
    }

    /**
     * Each project has one counter row, with one field per number type. The first call creates the
     * row and returns 1, and later calls return the next value.
     */
    override protected[mongo] def createProjNum(projId: Int, numType: ProjectNumber.Value): Int = {
      val returnNew = true
      val upsert = true
      val remove = false
      val fields = null
      val sort = null
      val query = new BasicDBObject("_id", projId)
      val update = BasicDBObjectBuilder.start().push("$inc").add(numType.toString, 1).get
      val sequenceOObj = Option(projSeqC.findAndModify(query, fields, sort, remove, update, returnNew, upsert))
      sequenceOObj match {
        case Some(sequenceVal) =>
          val sVal: Int = getIntValue(sequenceVal, numType.toString)
          log.info("createId: Returning next ID value: " + sVal + " for project " + projId)
          sVal
        case None =>
          -1
      }
    }

    override def getDocumentRevisionCount(projIds: collection.mutable.Set[Integer], docId: Int, query: String): Long = {
      if (isDocInProject(projIds, docId)) {
        // Only revisions flagged last are counted, so this counts versions. A document outside the
        // given projects gives -1.
        documentHistoryDC.count(
          MongoUtil.merge(
            Filters.and(Filters.eq("active", true), Filters.eq("docId", docId), Filters.eq("last", true)),
            Document.parse(query)
          )
        )
      } else {
        -1
      }
    }

    override def getDocumentCount(projIds: collection.mutable.Set[Integer], query: String): Long = {
      // The caller's JSON filter is combined with the project and active filters.
      headDocumentsDC.count(MongoUtil.merge(Document.parse(query), Filters.and(Filters.in("projId", projIds.asJava), Filters.eq("active", true))))
    }

    override def getDocumentCount(): Long = headDocumentsDC.count(Filters.eq("active", true))

    /**
      * Match on the project and then sum on the target field.
      *
      * @return the sum, or -1 if there is no result
      */
    override def getProjectSum(projId: Int, sumField: String): Int = {
      // Sums sumField over the project's active head documents; $sum counts non-numeric and
      // missing values as 0. With no matching documents there is no group row, and -1 is returned.
      val totalAtt: String = "totalValue"
      val qAggResult = headDocumentsDC.aggregate(Arrays.asList(
        Aggregates.`match`(
          Filters.and(
            Filters.eq("projId", projId),
            Filters.eq("active", true)
          )
        ),
        Aggregates.group("$projId", Accumulators.sum(totalAtt, "$" + sumField))
      ))
      val resultDoc = qAggResult.first()
      if (resultDoc != null) {
        MongoUtil.getInt(resultDoc, totalAtt)
      } else {
        -1
      }
    }

    override def clearDB(): Unit = {
      log.info("Clearing DB contents!")
      // The data managers clear their own data first, and then this service's four collections are
      // dropped, including the id and project number counters.
      projectDM.clearDB()
      examDM.clearDB()
      examExportDM.clearDB()
      examExportDocumentDM.clearDB()
      attachmentDM.clearDB()

      projSeqC.drop()
      headDocumentsC.drop()
      documentHistoryC.drop()
      sequenceC.drop()

    }
  }
}
