/*
 * Converts change lists and their nested change trees to and from MongoDB DBObjects. Writing goes
 * through the toDBObject overloads, which recurse by change type. Reading starts at
 * changeListFromDBO or oChangeFromDBO, and changeFromDBO picks each nested change's type from the
 * fields present, so the field names written and read must stay in step. Dates are stored as
 * strings through the DateFormat given to the constructor, which every updateTime write and read
 * shares.
 */
package valvivel.hlt.documentservice.mongo

import scala.collection.JavaConverters.asScalaBufferConverter
import scala.collection.JavaConverters.mapAsScalaMapConverter

import org.apache.logging.log4j.LogManager

import com.mongodb.BasicDBList
import com.mongodb.BasicDBObject
import com.mongodb.BasicDBObjectBuilder
import com.mongodb.DBObject

import valvivel.hlt.documentservice.model.Change
import valvivel.hlt.documentservice.model.ChangeList
import valvivel.hlt.documentservice.model.ChangeListDescriptor
import valvivel.hlt.documentservice.model.DeleteChange
import valvivel.hlt.documentservice.model.IdListChange
import valvivel.hlt.documentservice.model.ListChange
import valvivel.hlt.documentservice.model.ObjectChange
import valvivel.hlt.documentservice.model.PrimitiveChange
import net.liftweb.json.DateFormat

class ChangeSerializer(dateFormat: DateFormat) {

  def toDBObject(cld: ChangeListDescriptor): DBObject = {
    val dboB = BasicDBObjectBuilder.start()
      .add("_id", cld._id)
      .add("docId", cld.docId)
      .add("versionNum", cld.versionNum)
      .add("updateTime", dateFormat.format(cld.updateTime))
      .add("updaterId", cld.updaterId)
      .add("active", cld.active)
      .add("last", cld.last)
      .add("versionComment", cld.versionComment)
    // ChangeList is matched first so it gains a nested changes object; any other descriptor is
    // stored with header fields only, the shape changeListDescriptorFromDBO reads back.
    cld match {
      case cl: ChangeList => dboB.add("changes", toDBObject(cl.changes))
      case clh: ChangeListDescriptor => // do nothing
    }
    dboB.get
  }

  /**
   * Dispatches on the runtime change type; each shape written here is recognised again by
   * changeFromDBO from its field names.
   */
  def toDBObject(change: Change): DBObject =
    change match {
      // A deletion carries no data, only the deleted flag, which the reader detects by its being
      // non-null.
      case dc: DeleteChange    => new BasicDBObject("deleted", true)
      case pc: PrimitiveChange => new BasicDBObject("newVal", pc.newVal)
      case lc: ListChange      => toDBObject(lc)
      case ilc: IdListChange   => toDBObject(ilc)
      case oc: ObjectChange    => toDBObject(oc)
    }

  /**
   * Entries are written as a list of {k, v} pairs, each value serialized recursively, rather than
   * as object fields.
   */
  private def toDBObject(change: ObjectChange): DBObject = {
    val result = new BasicDBObject()
    val dbl = new BasicDBList()
    result.put("cMap", dbl)
    for ((k, v) <- change.cMap)
      dbl.add(BasicDBObjectBuilder.start().add("k", k).add("v", toDBObject(v)).get)
    result
  }

  /**
   * Same cMap layout as ObjectChange but keyed by list index, plus the added elements copied as
   * they are into adds.
   */
  private def toDBObject(change: ListChange): DBObject = {
    val result = new BasicDBObject()
    val adds = new BasicDBList()
    result.put("adds", adds)
    val cMap = new BasicDBList()
    result.put("cMap", cMap)
    for ((k, v) <- change.cMap)
      cMap.add(BasicDBObjectBuilder.start().add("k", k).add("v", toDBObject(v)).get)
    for (x <- change.adds)
      adds.add(x)
    result
  }

  /**
   * Writes idKey, a posMap object, the ids from getAddedIds and the cMap pairs; the idKey field is
   * what lets the reader tell this apart from a ListChange.
   */
  private def toDBObject(change: IdListChange): DBObject = {
    val result = new BasicDBObject()
    result.put("idKey", change.idKey)

    val posMap = new BasicDBObject
    result.put("posMap", posMap)
    for ((pos, keyVal) <- change.posMap)
      // Document field names are strings, so position 3 is stored under "3" and turned back into
      // an Int with toInt when read.
      posMap.put(pos.toString(), keyVal)

    val adds = new BasicDBList
    result.put("adds", adds)
    for (x <- change.getAddedIds())
      adds.add(x)

    val cMap = new BasicDBList
    result.put("cMap", cMap)
    for ((k, v) <- change.cMap)
      cMap.add(BasicDBObjectBuilder.start().add("k", k).add("v", toDBObject(v)).get)
    result
  }

  /**
   * None maps to None; a Some holding a DBObject that is not a BasicDBObject matches neither case
   * and throws a MatchError.
   */
  def changeListFromDBOOpt(src: Option[DBObject]): Option[ChangeList] =
    src match {
      case Some(jsonObj: BasicDBObject) => Option(changeListFromDBO(jsonObj))
      case None                         => None: Option[ChangeList]
    }

  /**
   * updateTime is parsed with the shared DateFormat and unwrapped with get, so an unparseable
   * string throws; the changes field is read as the root ObjectChange.
   */
  def changeListFromDBO(src: BasicDBObject): ChangeList =
    new ChangeList(src.getInt("docId"),
      src.getInt("_id"),
      src.getInt("versionNum"),
      dateFormat.parse(src.getString("updateTime")).get,
      src.getInt("updaterId"),
      src.getBoolean("active"),
      src.getBoolean("last"),
      src.getString("versionComment"),
      oChangeFromDBO(src.get("changes").asInstanceOf[BasicDBObject]))

  def changeListDescriptorFromDBOOpt(src: Option[DBObject]): Option[ChangeListDescriptor] =
    src match {
      case Some(jsonObj: BasicDBObject) => Option(changeListDescriptorFromDBO(jsonObj))
      case None                         => None: Option[ChangeListDescriptor]
    }

  def changeListDescriptorFromDBO(src: BasicDBObject): ChangeListDescriptor =
    new ChangeListDescriptor(src.getInt("docId"),
      src.getInt("_id"),
      src.getInt("versionNum"),
      dateFormat.parse(src.getString("updateTime")).get,
      src.getInt("updaterId"),
      src.getBoolean("active"),
      src.getBoolean("last"),
      src.getString("versionComment"))

  /**
   * Tests run in a fixed order: deleted, newVal, idKey, adds, else object. Because newVal is
   * tested with containsField, a stored null value still yields PrimitiveChange(null).
   */
  private def changeFromDBO(src: Object): Change = { // DBObject
    val obj = src.asInstanceOf[BasicDBObject]
    if (obj.get("deleted") != null)
      new DeleteChange
    else if (obj.containsField("newVal"))
      PrimitiveChange(obj.get("newVal"))
    else if (obj.get("idKey") != null) // check before list since it has "adds"
      idlChangeFromDBO(obj)
    else if (obj.get("adds") != null)
      lChangeFromDBO(obj)
    else
      oChangeFromDBO(obj)
  }

  /**
   * Rebuilds an ObjectChange from the cMap pair list, reading keys as strings and recursing
   * through changeFromDBO for each value.
   */
  def oChangeFromDBO(src: BasicDBObject): ObjectChange = {
    val result = new ObjectChange
    val cMap = src.get("cMap").asInstanceOf[BasicDBList]
    for (entry <- cMap.asScala) {
      val entryDBO = entry.asInstanceOf[BasicDBObject]
      val key = entryDBO.getString("k")
      val value = changeFromDBO(entryDBO.get("v"))
      result.put(key, value)
    }
    result
  }

  private def lChangeFromDBO(src: BasicDBObject): ListChange = {
    val result = new ListChange
    val sCMap = src.get("cMap").asInstanceOf[BasicDBList]
    for (entry <- sCMap.asScala) {
      val entryDBO = entry.asInstanceOf[BasicDBObject]
      val key = entryDBO.getInt("k")
      val value = changeFromDBO(entryDBO.get("v"))
      result.put(key, value)
    }
    // adds becomes a List in stored order and is assigned after the indexed entries are put.
    result.adds = src.get("adds").asInstanceOf[BasicDBList].asScala.toList
    result
  }

  private def idlChangeFromDBO(src: BasicDBObject): IdListChange = {
    val result = new IdListChange(src.getString("idKey"))

    val sPosMap = src.get("posMap").asInstanceOf[BasicDBObject]
    val rPosMap = new collection.mutable.HashMap[Int, String]
    for ((k, v) <- sPosMap.asScala)
      rPosMap.put(k.toInt, v.toString())

    val sAdds = src.get("adds").asInstanceOf[BasicDBList]
    // Prepending reverses the order: stored adds ["a", "b"] become List("b", "a") before restore.
    var rAdds = List[String]()
    for (keyVal <- sAdds.asScala)
      rAdds = keyVal.toString() :: rAdds

    val sCMap = src.get("cMap").asInstanceOf[BasicDBList]
    val rCMap = new collection.mutable.HashMap[String, Change]()
    for (entry <- sCMap.asScala) {
      val entryDBO = entry.asInstanceOf[BasicDBObject]
      val key = entryDBO.getString("k")
      val value = changeFromDBO(entryDBO.get("v"))
      rCMap.put(key, value)
    }

    // The three rebuilt parts are handed to restore together, rather than through put as in the
    // other readers.
    result.restore(rCMap, rPosMap, rAdds)
    result
  }

  /**
   * The DBObject is built only when debug logging is enabled, so the conversion is skipped
   * otherwise.
   */
  def debugOut(msg: String, change: ObjectChange): Unit = {
    if (CSLog.log.isDebugEnabled) {
      val changeDBO = toDBObject(change)
      CSLog.log.debug(
        "\n\n======================================================================================\n" +
        "   " + msg +
        "\n   Has Conflict: " + change.hasConflicts +
        "\n   Merged changes:\n      " + change +
        "\n   Merged JSON:\n      " + changeDBO +
        "\n   Conflicts\n      " + change.conflictChanges +
        "\n======================================================================================\n\n")
    }
  }

}

/**
 * One logger shared by all ChangeSerializer instances, named after that class.
 */
object CSLog {
  val log = LogManager.getLogger(classOf[ChangeSerializer])
}
