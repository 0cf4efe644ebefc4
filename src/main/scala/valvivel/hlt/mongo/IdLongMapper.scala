package valvivel.hlt.mongo

import org.bson.Document

/**
 * Maps a record to its _id as a Long.
 */
class IdLongMapper extends com.mongodb.Function[Document, Long] {
  override def apply(doc: Document): Long = doc.get("_id").asInstanceOf[Number].longValue
}
