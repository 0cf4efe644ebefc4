package valvivel.hlt.documentservice.mongo

import java.util.Date

import com.mongodb.util.JSON
import com.mongodb.{BasicDBList, BasicDBObject, DBObject}
import valvivel.hlt.documentservice.mongo.DMLog.log
import valvivel.hlt.documentservice.model._
import org.apache.logging.log4j.LogManager

import scala.collection.JavaConverters._

/**
 * Finds the changes between an original document and its revisions, merges them,
 * and applies merged changes back onto DBObjects and DBLists.
 */
class DocumentMerger {

  /**
   * Create a new DBO by applying the given changes to the given "orig" DBO.
   */
  def applyObjectChanges(changes: ObjectChange, origDBO: BasicDBObject): BasicDBObject =
    // A conflicting change set is never applied in part. The original instance itself is returned,
    // not a copy.
    if (changes.hasConflicts) {
      log.warn("Can not apply conflicting changes " + changes + " to " + JSON.serialize(origDBO))
      origDBO
    } else {
      // Copying the keys into a new object leaves origDBO unmodified. Nested values are shared
      // until a change replaces them with a newly built object.
      val updatedDBO = new BasicDBObject()
      for (key <- origDBO.keySet().asScala) {
        updatedDBO.put(key, origDBO.get(key))
      }
      for ((key, value) <- changes.cMap) {
        value match {
          case dChange: DeleteChange => updatedDBO.remove(key)
          case pChange: PrimitiveChange =>
            updatedDBO.put(key, pChange.newVal)
          case lChange: ListChange =>
            val origV: AnyRef = updatedDBO.get(key)
            updatedDBO.put(key, applyListChanges(lChange, asDBL(origV)))
          case idChange: IdListChange =>
            val origV: AnyRef = updatedDBO.get(key)
            updatedDBO.put(key, applyIdListChanges(idChange, asDBL(origV)))
          case oChanges: ObjectChange =>
            val origV: AnyRef = updatedDBO.get(key)
            updatedDBO.put(key, applyObjectChanges(oChanges, asDBO(origV)))
          case _ => log.error(s"Can not digest change! $value")
        }
      }
      updatedDBO
    }

  /**
   *  Create a new DBL by applying the given changes to the given "orig" DBL.
   */
  def applyListChanges(lChange: ListChange, origDBL: BasicDBList): BasicDBList =
    if (lChange.hasConflicts) {
      log.error("Can not apply conflicting changes " + lChange + " to " + JSON.serialize(origDBL))
      origDBL
    } else {
      val updDBL = new BasicDBList()
      for (x <- origDBL.asScala) updDBL.add(x)
      for ((key, value) <- lChange.cMap) {
        value match {
          case dChange: DeleteChange => updDBL.remove(key)
          case pChange: PrimitiveChange => updDBL.put(key, pChange.newVal)
          case lChange: ListChange =>
            val origV: AnyRef = updDBL.get(key)
            updDBL.put(key, applyListChanges(lChange, asDBL(origV)))
          case idChange: IdListChange =>
            val origV: AnyRef = updDBL.get(key)
            updDBL.put(key, applyIdListChanges(idChange, asDBL(origV)))
          case oChanges: ObjectChange =>
            val origV: AnyRef = updDBL.get(key)
            updDBL.put(key, applyObjectChanges(oChanges, asDBO(origV)))
          case _ => log.error(s"Can not digest change! $value")
        }
      }
      // Apply adds AFTER all updates
      for (add <- lChange.adds) {
        updDBL.add(add)
      }
      updDBL
    }

  /**
   * Create a new DBL by applying the given changes to the given "orig" DBL.
   * Note could be based on orig changes as in ListChanges.
   */
  def applyIdListChanges(lChange: IdListChange, origDBL: BasicDBList): BasicDBList =
    if (lChange.hasConflicts) {
      log.warn("Can not apply conflicting changes " + lChange + " to " + JSON.serialize(origDBL))
      origDBL
    } else {
      val updDBL = new BasicDBList()
      for (x <- origDBL.asScala) updDBL.add(x)
    // Apply positional changes first, before adds
      for ((pos, keyVal) <- lChange.posMap) {
        // posMap maps an orig position to its id value, and that id value keys the change in cMap.
        val value: Change = lChange.cMap(keyVal)
        // This only logs. The update below is still attempted.
        if (updDBL.size <= pos) {
          log.info(s"Updating will fail for '$keyVal' at position $pos position larger than list! $updDBL")
        }
        value match {
          case dChange: DeleteChange => updDBL.remove(pos)
          case pChange: PrimitiveChange =>
            updDBL.put(pos, pChange.newVal)
          case lChange: ListChange => updDBL.put(pos, applyListChanges(lChange, asDBL(updDBL.get(pos))))
          case idChange: IdListChange => updDBL.put(pos, applyIdListChanges(idChange, asDBL(updDBL.get(pos))))
          case oChanges: ObjectChange => updDBL.put(pos, applyObjectChanges(oChanges, asDBO(updDBL.get(pos))))
        }
      }
      // Apply adds AFTER all updates
      for (addedId <- lChange.getAddedIds()) {
        // idListDiff records every add as a PrimitiveChange holding the whole rev element.
        val value: PrimitiveChange = lChange.cMap(addedId).asInstanceOf[PrimitiveChange]
        updDBL.add(value.newVal)
      }
      updDBL
    }

  /**
   * Order matters here: getIdKey picks the first name that is non-null in every element of the
   * list.
   */
  val idNames = List("name", "id", "_id", "_1") // TODO: make this configurable

  // TODO: Make this configurable via API
  val ignoreKeys = Set("projId", "_id", "versionNum", "updateTime", "updaterId", "active", "projDocNum",
    "createTime", "creatorId", "dsLock", "docId", "versionComment", "last", "wStatus", "wExamInfo",
    "copyFromDocId", "copyFromDocVers", "copyFromProjId", "mostRecentMove", "otherMoves")

  /**
   * Nested objects are diffed with this empty set, so ignoreKeys only filter top-level keys.
   */
  val rIgnoreKeys = Set[String]()

  /**
   * Find changes between the original DBO and two revisions (rev1 and rev2) and merge with conflicts
   */
  def findAndMergeChanges(origDBO: DBObject,
                          rev1: DBObject, rev1UpdateTime: Date,
                          rev2: DBObject, rev2UpdateTime: Date): MergedChanges = {
    // Puts the revision with the earlier update time first, so the later one is always passed
    // second to the merge. When both times are equal, the given order is kept.
    if (rev1UpdateTime.getTime > rev2UpdateTime.getTime) {
      findAndMergeChanges(origDBO, rev2, rev1)
    } else {
      findAndMergeChanges(origDBO, rev1, rev2)
    }
  }

  private def findAndMergeChanges(orig: DBObject, rev1: DBObject, rev2: DBObject): MergedChanges = {
    val rev1Changes: ObjectChange = findChanges(orig, rev1)
    val rev2Changes: ObjectChange = findChanges(orig, rev2)
    val merged: ObjectChange = rev1Changes.merge(rev2Changes)
    new MergedChanges(merged, rev1Changes, rev2Changes)
  }

  /**
   * Find changes between the original DBO and a revision
   */
  def findChanges(orig: DBObject, rev: DBObject): ObjectChange = findChangesR(orig, rev, ignoreKeys)

  /**
   * TODO: make iterative rather than recursive.
   */
  def findChangesR(orig: DBObject, rev: DBObject, ignoreKeys: Set[String]): ObjectChange = {
    val changes = new ObjectChange()
    // Only keys present in rev are compared here. Keys missing from rev are handled by the next
    // loop.
    for (key <- rev.keySet().asScala.filterNot(ignoreKeys.contains)) {
      val change: Option[Change] = compareExisting(orig.get(key), rev.get(key))
      if (change.isDefined) changes.put(key, change.get)
    }
    for (key <- orig.keySet().asScala.filterNot(ignoreKeys.contains)) {
      // A key whose value is null in rev counts as deleted, just like a missing key.
      if (rev.get(key) == null) {
        changes.put(key, new DeleteChange())
      }
    }
    changes
  }

  /**
   * TODO:  return an empty list when neither orig nor rev list exist? Now returns None...
   */
  private def compareExisting(origVal: Object, revVal: Object): Option[Change] = {
    // When both values are null, nothing is reported.
    if (origVal == null && revVal != null) {
      Some(new PrimitiveChange(revVal))
    } else if (origVal != null && revVal == null) {
      Some(new DeleteChange())
    } else if (origVal != null && revVal != null) {
      if (isDBO(origVal) && isDBO(revVal)) {
        val oChanges: ObjectChange = findChangesR(asDBO(origVal), asDBO(revVal), rIgnoreKeys)
        // An unchanged nested object yields None, so no empty ObjectChange is recorded.
        if (oChanges.isDifferent) Some(oChanges)
        else None
      } else if (isDBL(origVal) && isDBL(revVal)) {
        val origDBL: BasicDBList = asDBL(origVal)
        val revDBL: BasicDBList = asDBL(revVal)
        val idKey: Option[String] = getIdKey(revDBL).filter(key => origDBL.asScala.forall(getDBOKeyVal(_, key).isDefined))
        // Lists whose elements, in orig and in rev, all carry an id key are matched by id value. All
        // other lists are matched by position.
        val lChanges: Change = if (idKey.isDefined) idListDiff(idKey.get, origDBL, revDBL) else positionalListDiff(origDBL, revDBL)
        if (lChanges.isDifferent) Some(lChanges) else None
      } else {
        // Values of different kinds, such as an object versus a list, also end up here, so the
        // whole value is replaced.
        if (!revVal.equals(origVal)) Some(new PrimitiveChange(revVal))
        else None
      }
    } else None
  }

  /**
   * Create a ListChange object that captures all the changes required to go from orig to rev.
   */
  private def positionalListDiff(orig: BasicDBList, rev: BasicDBList): ListChange = {
    val changes: ListChange = new ListChange()
    // For example, if orig has 3 items and rev has 5, indices 0-2 are compared and rev items 3 and
    // 4 become adds. If orig has 5 and rev has 3, indices 3 and 4 get a DeleteChange.
    val numChecks: Int = Math.max(orig.size(), rev.size())
    for (i <- 0 until numChecks) {
      if (rev.size() <= i) {
        changes.put(i, new DeleteChange())
      } else {
        val rVal: Object = rev.get(i)
        if (orig.size() <= i) {
          changes.adds = rVal :: changes.adds
        } else {
          val oVal: Object = orig.get(i)
          val change: Option[Change] = compareExisting(oVal, rVal)
          if (change.isDefined) changes.put(i, change.get)
        }
      }
    }
    // Adds were prepended, so reversing them restores the order they have in rev.
    changes.adds = changes.adds.reverse
    changes
  }

  /**
   * Create an IdListChange object that captures all the changes required to go from orig to rev.
   */
  private def idListDiff(idKey: String, orig: BasicDBList, rev: BasicDBList): IdListChange = {
    // Positions are recorded against orig, while cMap is keyed by id value.
    val changes: IdListChange = new IdListChange(idKey)
    // First check any changes to pre-existing elements
    var listIndex = 0
    for (origElt <- orig.asScala) {
      val origKeyVal: Option[String] = getDBOKeyVal(origElt, idKey)
      val matchingRev: Option[AnyRef] = rev.asScala.find(revElt => {
        val revKeyVal: Option[String] = getDBOKeyVal(revElt, idKey)
        revKeyVal.isDefined && revKeyVal.get == origKeyVal.get
      })
      val change: Option[Change] = compareExisting(origElt, matchingRev.orNull)
      if (change.isDefined) {
        // listIndex is the element's position in orig. It is used later as the index into the
        // copied list.
        changes.put(listIndex, origKeyVal.get, change.get)
      }
      listIndex += 1

    }
    // Now check for any rev elements that don't match orig elements (i.e. adds)
    for (revElt <- rev.asScala) {
      val revKeyVal: Option[String] = getDBOKeyVal(revElt, idKey)
      val matchingRev: Option[AnyRef] = orig.asScala.find(origElt => {
        val origKeyVal: Option[String] = getDBOKeyVal(origElt, idKey)
        origKeyVal.isDefined && origKeyVal.get == revKeyVal.get
      })
      if (!matchingRev.isDefined) {
        changes.add(revKeyVal.get, new PrimitiveChange(revElt))
      }
    }
    changes
  }

  private def isDBO(obj: Object) = obj.isInstanceOf[BasicDBObject]

  private def isDBL(obj: Object) = obj.isInstanceOf[BasicDBList]

  /**
   * Returns null when the value is not an object.
   */
  private def asDBO(obj: Object): BasicDBObject = if (obj.isInstanceOf[BasicDBObject]) obj.asInstanceOf[BasicDBObject] else null

  /**
   * Returns null when the value is not a list.
   */
  private def asDBL(obj: Object): BasicDBList = if (obj.isInstanceOf[BasicDBList]) obj.asInstanceOf[BasicDBList] else null

  /**
   * If all objects have the same key ("name"), then return it.
   *
   * TODO: maybe should arbitrarily pick first key for which all have that value?
   */
  private def getIdKey(dbList: BasicDBList): Option[String] =
    // An empty list has no id key, so it is diffed positionally.
    if (dbList.size() == 0) None
    else idNames.find(name => dbList.asScala.forall(elt => isDBO(elt) && asDBO(elt).get(name) != null))

  private def getDBOKeyVal(elt: Object, key: String): Option[String] =
    // getString turns the id into a string, so ids are compared as strings. A missing id gives
    // None.
    if (isDBO(elt)) Option(asDBO(elt).getString(key)) else None

  /** @return index or -1 if not found */
  private def getDBOKeyIndex(key: String, kValue: String, dbList: BasicDBList): Int = {
    dbList.asScala.indexWhere(elt => {
      isDBO(elt) && kValue.equals(asDBO(elt).get(key))
    })
  }
}

object DMLog {
  /**
   * This logger is named after DocumentMerger.
   */
  val log = LogManager.getLogger(classOf[DocumentMerger])
}
