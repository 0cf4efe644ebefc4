/*
 * Abstract base for MongoDB-backed data managers that hands ID and project-number creation, sort
 * building and active-query building to the shared MongoDocumentService. Each find parses the JSON
 * query string from DDFindOptions and merges it with the caller's additions into an active query.
 * makeCursor then applies the projection, sort, offset and limit, and every result is collected
 * eagerly before returning. Lightweight finds share mutable per-instance state:
 * configureLWProjection extends lwProjection and sets lwTypeHint, and later findLightweight calls
 * depend on both. The foreign-key lookup uses the newer MongoCollection API instead of
 * DBCollection.
 */
package valvivel.hlt.documentservice.mongo

import com.mongodb.client.MongoCollection
import collection.JavaConverters._
import com.mongodb.client.model.{Filters, Projections, Sorts}
import com.mongodb.util.JSON
import com.mongodb.{BasicDBObject, BasicDBObjectBuilder, DBCollection, DBObject}
import valvivel.hlt.documentservice.dm.{DataManager, IdField, ProjectNumber}
import valvivel.hlt.documentservice.model.DDFindOptions
import valvivel.hlt.mongo.MongoUtil.merge
import valvivel.hlt.mongo.SyncMongoSupport
import org.bson.Document
import org.bson.conversions.Bson

import scala.collection.mutable.{ArrayBuffer, LinkedHashMap}

abstract class MongoDM(val dService: MongoDocumentService) extends DataManager with SyncMongoSupport {
  /**
   * The same "sequences" collection is exposed through the legacy DBCollection API here and
   * through the MongoCollection API on the next definition.
   */
  def sequenceC: DBCollection = dService.db.getCollection("sequences")

  def sequenceDC: MongoCollection[Document] = dService.database.getCollection("sequences")

  val serializer = dService.serializer

  /**
   * If the string parses to something other than a DBObject, such as a JSON array, the cast throws
   * ClassCastException.
   */
  def toDBObject(json: String): DBObject = JSON.parse(json).asInstanceOf[DBObject]

  //
  // Results are greedily consumed into a second collection that is returned.
  // These methods/classes cannot stream results, but instead prefer strict evaluation.
  //

  private def makeCursor(collection: DBCollection, query: DBObject, projection: DBObject, sort: DBObject,
                         offset: Int, limit: Int) = {
    var cur = collection.find(query, projection).sort(sort)
    // A limit of zero or below leaves the cursor unbounded, so limit 0 returns every match.
    if (limit > 0) {
      MSLog.log.info("Adding limit " + limit)
      cur = cur.limit(limit)
    }
    // An offset of 0 calls skip(0), which skips nothing; a negative offset adds no skip.
    if (offset >= 0) {
      MSLog.log.info("Adding offset " + offset)
      cur = cur.skip(offset)
    }
    cur
  }

  override protected def createId(idType: IdField.Value): Int = dService.createId(idType)

  /**
    * Reserves a block of IDs at once; not meant for regular CRUD ID creation.
    */
  protected def claimIds(idType: IdField.Value, increment: Int): Int = dService.claimIds(idType, increment)

  override protected def createProjNum(projId: Int, numType: ProjectNumber.Value): Int =
    dService.createProjNum(projId, numType)

  def copyProjNum(origProjId: Int, destProjId: Int, numType: ProjectNumber.Value): Unit =
    dService.copyProjNum(origProjId, destProjId, numType)

  protected def getIntValue(dbo: DBObject, key: String): Int = dService.getIntValue(dbo, key)

  protected def findWithOptions[FindType](
                                           clazz: Class[FindType],
                                           collection: DBCollection,
                                           queryAdditions: DBObject,
                                           opts: DDFindOptions
                                         ): Seq[FindType] = {
    val ret = ArrayBuffer[FindType]()
    val sort = getSortDBO(opts)
    // The parsed opts.query and queryAdditions are combined by the service into the query for
    // active records.
    val queryObj = dService.toActiveQueryObj(toDBObject(opts.query), queryAdditions)
    MSLog.log.info(s"DB Operation: Find with options. Query: $queryObj opts: $opts")
    // TODO: consider error handling if the parsing of the query string fails.
    val resultCursor = makeCursor(collection, queryObj, new BasicDBObject, sort, opts.offset, opts.limit)
    // The finally block closes the cursor even when deserialization throws partway through the
    // results.
    try {
      for (jsonObj <- resultCursor) {
        // Each document is rendered to JSON and deserialized into clazz.
        ret += serializer.deserialize(clazz, jsonObj.toJSON)
      }
    } finally resultCursor.close()
    ret
  }


  val defaultIdSort = new BasicDBObject("_id", 1)
  /**
   * Built once per instance and then mutated in place by configureLWProjection.
   */
  val lwProjection = initializeLWProjection()
  /**
   * Stays None until configureLWProjection is called.
   */
  var lwTypeHint: Option[String] = Option.empty

  /**
    * TODO: review this and add a returned result count so the API can support paging intelligently!
    */
  protected def findLightweight[FindType](clazz: Class[FindType],
                                          collection: DBCollection,
                                          queryAdditions: DBObject,
                                          opts: DDFindOptions
                                         ): Seq[FindType] = {
    val queryObj = dService.toActiveQueryObj(toDBObject(opts.query), queryAdditions)
    MSLog.log.info(s"DB Operation: Find with projection: Query: $queryObj\n     Projection\n       $lwProjection\n     New Type: $lwTypeHint")
    val ret = ArrayBuffer[FindType]()
    // TODO: consider error handling if the parsing of the query string fails.
    val projection = if (lwTypeHint.isDefined) lwProjection else new BasicDBObject
    val resultCursor = makeCursor(collection, queryObj, projection, getSortDBO(opts), opts.offset, opts.limit)
    // explain() and size() each make their own server call before iteration starts.
    MSLog.log.info("DB Operation: Find with projection:\n" + resultCursor.explain())
    MSLog.log.info("DB Operation: Find with projection: Result size=" + resultCursor.size())

    // Overrides the content's type hint so it deserializes as the configured lightweight type.
    try {
      for (jsonObj <- resultCursor) {
        // Each document is expected to carry a content subdocument; when a hint is set, its
        // jsonClass is overwritten so a full record deserializes as the lightweight type.
        val content = jsonObj.get("content").asInstanceOf[DBObject]
        if (lwTypeHint.isDefined) content.put("jsonClass", lwTypeHint.get)
        ret += serializer.deserialize(clazz, jsonObj.toJSON)
      }
    } finally resultCursor.close()
    ret
  }

  protected def findIDNamePairs(collection: DBCollection,
                                queryAdditions: DBObject,
                                opts: DDFindOptions
                               ): scala.collection.Map[Integer, String] = {
    val queryObj = dService.toActiveQueryObj(toDBObject(opts.query), queryAdditions)
    val projection = makeNameIDProjection()
    MSLog.log.info(s"DB Operation: Find ID-Name Pairs: Query: $queryObj\n     Projection\n       $projection")
    val sort = getSortDBO(opts)
    // LinkedHashMap keeps entries in cursor sort order, and _id is unique, so there is one entry
    // per document.
    val ret = LinkedHashMap[Integer, String]()
    val resultCursor = makeCursor(collection, queryObj, projection, sort, opts.offset, opts.limit)
    MSLog.log.info("DB Operation: Find with projection: Result size=" + resultCursor.size())
    for (jsonObj <- resultCursor) {
      ret += deserializeNameId(jsonObj)
    }
    resultCursor.close()
    ret
  }

  protected def getSort(opts: DDFindOptions): Bson = dService.getSort(opts)

  protected def getSortDBO(opts: DDFindOptions): BasicDBObject = dService.getSortDBO(opts)

  /**
   * Includes metadata fields and content.jsonClass, which the lightweight type override replaces
   * during deserialization.
   */
  protected def initializeLWProjection(): DBObject = BasicDBObjectBuilder.start
    .add("_id", 1)
    .add("name", 1)
    .add("createTime", 1)
    .add("creatorId", 1)
    .add("updateTime", 1)
    .add("updaterId", 1)
    .add("active", 1)
    .add("content.jsonClass", 1)
    .get()

  /**
   * putAll adds to the shared projection, so fields from repeated calls accumulate while the hint
   * is replaced by the latest value; all later findLightweight calls on this instance are
   * affected.
   */
  def configureLWProjection(contentIncludeDBO: DBObject, contentTypeHint: String): Unit = {
    lwProjection.putAll(contentIncludeDBO)
    lwTypeHint = Some(contentTypeHint)
  }

  protected def makeNameIDProjection(): DBObject = BasicDBObjectBuilder.start
    .add("_id", 1)
    .add("name", 1)
    .get()

  /**
   * Only BasicDBObject is accepted; _id is read as an int and name as a string, and any other
   * DBObject type throws IllegalArgumentException.
   */
  protected def deserializeNameId(dbo: DBObject): (Integer, String) = dbo match {
    case bson: BasicDBObject => (bson.getInt("_id"), bson.getString("name"))
    case _ => throw new IllegalArgumentException("Can not deserialize invalid DBObject type: " + dbo)
  }

  /**
   * Overload with no base query; it delegates with None.
   */
  protected[mongo] def getIDsForForeignKeys(fkIds: Seq[Integer], fkFieldName: String, coll: MongoCollection[Document]): Seq[Integer] =
    getIDsForForeignKeys(fkIds, fkFieldName, coll, None)

  /**
    * Returns a list of zero or more IDs of active records referenced by the foreign keys.
    */
  protected[mongo] def getIDsForForeignKeys(fkIds: Seq[Integer], fkFieldName: String, coll: MongoCollection[Document],
                                            baseQ: Option[Bson]): Seq[Integer] = {
    MSLog.log.info(s"DB Operation: Lookup ID from foreign key: fkFieldName=$fkFieldName, fkIds=$fkIds, coll=${coll.getNamespace.getCollectionName}")
    // Matches records whose fkFieldName is in fkIds and that are active; an empty fkIds gives an
    // $in with no values, which matches no document.
    val clause = merge(Filters.in(fkFieldName, fkIds.asJava), Filters.eq("active", true))
    // The optional base query is merged with the foreign-key clause, so None leaves the clause
    // unchanged.
    val query = merge(Some(clause), baseQ)
    // Only _id is fetched, in ascending order, and the cursor is converted to the returned ID
    // list.
    toIDIntList(coll.find(query).projection(Projections.include("_id")).sort(Sorts.ascending("_id")))
  }
}
