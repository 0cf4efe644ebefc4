package valvivel.hlt.mongo

import com.mongodb.client.model.Filters
import org.bson.Document
import org.bson.conversions.Bson

object MongoUtil {

  /**
   * The conjunction of two filters.
   */
  def merge(a: Bson, b: Bson): Bson = Filters.and(a, b)

  /**
   * The conjunction of the filters present; an empty filter when there are none.
   */
  def merge(a: Option[Bson], b: Option[Bson]): Bson = Filters.and((a ++ b).toSeq: _*)

  /**
   * Reads a stored number of any type (Int32, Int64 or Double) as an Integer.
   */
  def getInt(doc: Document, key: String): java.lang.Integer = doc.get(key).asInstanceOf[Number].intValue
}
