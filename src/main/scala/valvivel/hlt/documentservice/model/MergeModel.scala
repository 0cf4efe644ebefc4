/*
 * Represents the differences between two revisions as a tree of Change values and merges two such
 * trees, recording disagreements as conflicts instead of failing. Each merge returns a new Change
 * built from this side. ObjectChange, ListChange and IdListChange merge their children key by key
 * through put, which calls the child's merge and copies the child's conflicts up into the
 * container. Delete and primitive changes are leaves, compared by kind and by value. MergedChanges
 * groups a merged tree with its two input trees.
 */
package valvivel.hlt.documentservice.model

import scala.collection.{immutable, mutable}
import org.apache.logging.log4j.LogManager

object Log { val log = LogManager.getLogger(classOf[Change]) }

// need intermediate data structure that represents both changes and merge operations

trait Change {

  /**
   * Kept newest first, because both recordConflict overloads prepend.
   */
  var conflictChanges:List[Change] = List.empty

  def isDifferent:Boolean = true

  def hasConflicts:Boolean = conflictChanges.length > 0

  def recordConflict(conflict:Change):Unit = { conflictChanges = conflict +: conflictChanges }
  
  def recordConflict(otherConflicts:List[Change]):Unit = { conflictChanges = otherConflicts ++ conflictChanges }

  def merge(other:Change):Change

}

case class DeleteChange() extends Change {

  /**
   * Two deletes agree and give no conflict. Any other kind is recorded as a conflict on a fresh
   * DeleteChange, so the merged value is still a delete.
   */
  override def merge(other:Change):DeleteChange = {
    val merged = new DeleteChange;

    other match {
      case delete:DeleteChange => // both deleted the same object => merged result should be delete

      case _ => merged.recordConflict(other)
    }
    merged
  }
}

case class PrimitiveChange(newVal:AnyRef) extends Change {

  /**
   * Only reached with a PrimitiveChange. null vs null and "a" vs "a" agree; null vs "a" and "a" vs
   * null conflict.
   */
  private def valueConflicts(other:Change):Boolean = {
    val otherPC:PrimitiveChange = other.asInstanceOf[PrimitiveChange]
    if ((newVal == null && otherPC.newVal != null) || ((newVal != null) && (newVal.equals(otherPC.newVal) == false)))
      true
    else
      false
  }

	override def merge(other:Change):Change =  {
    // The result keeps this side's value, so the other side's value survives only in the conflict
    // list.
    val merged = new PrimitiveChange(newVal)

    other match {
      case otherPC:PrimitiveChange => if (valueConflicts(otherPC)) {
        merged.recordConflict(other)
      }

      case _ => merged.recordConflict(other)
    }
    merged
	}

}

case class ObjectChange(cMap:mutable.Map[String, Change] = mutable.Map[String, Change]()) extends Change {

  override def isDifferent:Boolean = cMap.size > 0

  /**
   * Returns the previous entry for the key. When the key exists, the merged child replaces it and
   * its conflicts move up to this container.
   */
  def put(key:String, otherChange:Change):Option[Change] = {
    var change:Change = otherChange

    if (cMap.contains(key)) {
      val myChange:Change = cMap.get(key).get
      val mergeResult:Change = myChange.merge(otherChange)

      if (mergeResult.hasConflicts) recordConflict(mergeResult.conflictChanges)

      change = mergeResult
    }

    cMap.put(key, change)
	}

  override def merge(other:Change):ObjectChange = {
    // Copies the map so that puts on the result leave this cMap unchanged.
    val merged = new ObjectChange(mutable.Map(cMap.toSeq: _*))

    other match {
      case otherOC:ObjectChange => otherOC.cMap.foreach( { case(key:String, value:Change) => merged.put(key, value) } )
      case _ => merged.recordConflict(other)
    }

    merged
  }
}

/**
 * Reverse ordering makes iteration run from the highest index down; keys 1, 5, 3 are visited as 5,
 * 3, 1.
 */
case class ListChange(var cMap:immutable.TreeMap[Int, Change] = new immutable.TreeMap[Int, Change]()(Ordering[Int].reverse),
                      var adds:List[AnyRef] = List.empty) extends Change {

  override def isDifferent:Boolean = cMap.size > 0 || adds.size > 0

	def put(key:Int, otherChange:Change):Unit = {
    var change:Change = otherChange

    if (cMap.contains(key)) {
      val myChange:Change = cMap.get(key).get

      // handle special case where both changes are delete
      (myChange, otherChange) match {
        // Unlike DeleteChange.merge, two deletes at one index count as a conflict here; the
        // existing delete is kept.
        case (myD:DeleteChange, otherD:DeleteChange) =>
          recordConflict(otherChange)
          change = myChange
        case _ =>
          val mergeResult:Change = myChange.merge(otherChange)
          if (mergeResult.hasConflicts) recordConflict(mergeResult.conflictChanges)
          change = mergeResult
      }
    }

    cMap = cMap + (key -> change)
	}

  override def merge(other:Change):ListChange = {
    // The immutable cMap can be shared because put reassigns it. The adds are joined without
    // duplicates: (a, b) with (b, c) gives a, b, c.
    val merged = new ListChange(cMap, adds)

    other match {
      case otherLC:ListChange =>  otherLC.cMap.foreach( { case(key:Int, value:Change) => merged.put(key, value) } )
                                  merged.adds = (adds ++ otherLC.adds).distinct

      case _ => merged.recordConflict(other)
    }

    merged
  }
}

case class IdListChange(idKey:String,
                        cMap:mutable.Map[String, Change] = new mutable.HashMap[String, Change],
                        var posMap:immutable.TreeMap[Int, String] = new immutable.TreeMap[Int, String]()(Ordering[Int].reverse))  extends Change{

  /**
   * Newest first; getAddedIds reverses it back to insertion order.
   */
  private var addIds:List[String] = List.empty

  override def isDifferent:Boolean = cMap.size > 0

  def add(keyVal:String, addChange:Change):Unit = {
    // An id already present is a conflict, and the first change for it is kept.
    if (cMap.contains(keyVal)) recordConflict(addChange)
    else {
      cMap.put(keyVal, addChange)
      addIds = keyVal +: addIds
    }
  }

  def getAddedIds():List[String] = { addIds.reverse }

  /**
   * Replaces all three pieces of state with the given ones.
   */
  def restore(rCMap:mutable.Map[String, Change],
              rPosMap:mutable.Map[Int, String],
              rAddIds:List[String]):Unit = {

    cMap.clear();
    cMap.++=(rCMap)
    // The restored positions replace the current ones, as cMap and the added ids do; empty keeps the
    // reverse ordering.
    posMap = posMap.empty.++(rPosMap)
    addIds = rAddIds
  }

  def put(lPosition:Int, keyVal:String, otherChange:Change):Unit = {
    var change:Change = otherChange

    if (cMap.contains(keyVal)) {
      val myChange:Change = cMap.get(keyVal).get

      val mergeResult:Change = myChange.merge(otherChange)
      if (mergeResult.hasConflicts) recordConflict(mergeResult.conflictChanges)

      val currPos:Option[String] = posMap.get(lPosition)
      // Also a conflict when the position is empty or holds another id, even if the contents
      // merged cleanly.
      if (!currPos.isDefined || (keyVal.equals(currPos.get) == false))  {
        recordConflict(otherChange)
      }

      change = mergeResult
	  }

    cMap.put(keyVal, change)
    posMap = posMap + (lPosition -> keyVal)
  }

  override def merge(other:Change):IdListChange = {
    val merged = new IdListChange(idKey, mutable.Map(cMap.toSeq: _*), posMap)
    merged.addIds = addIds

    other match {
      case otherILC:IdListChange =>

        // Lists keyed by different fields cannot be matched, so the whole other side becomes one
        // conflict.
        if (idKey.equals(otherILC.idKey) == false) {
          merged.recordConflict(other)
        }
        else {
          // Every id in the other side's posMap and added ids must be in its cMap, otherwise get
          // throws.
          otherILC.posMap.foreach( { case(position:Int, key:String) => { merged.put(position, key, otherILC.cMap.get(key).get) } } )

          otherILC.getAddedIds.foreach( { addedId:String =>  { merged.add(addedId, otherILC.cMap.get(addedId).get) } } )

        }

      case _ => merged.recordConflict(other)
    }

    merged
  }
}

/**
 * Keeps the merge result next to the two revision trees it was built from.
 */
case class MergedChanges(mergedChanges:ObjectChange, rev1Changes:ObjectChange, rev2Changes:ObjectChange)
