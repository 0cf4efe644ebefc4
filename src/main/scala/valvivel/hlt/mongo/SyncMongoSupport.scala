package valvivel.hlt.mongo

import com.mongodb.client.FindIterable
import org.bson.Document

import scala.collection.JavaConverters._

trait SyncMongoSupport {

  /**
   * The _id of each found record, in the order found.
   */
  def toIDIntList(it: FindIterable[Document]): Seq[Integer] =
    it.into(new java.util.ArrayList[Document]()).asScala.map(MongoUtil.getInt(_, "_id"))
}
