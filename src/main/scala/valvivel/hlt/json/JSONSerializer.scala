package valvivel.hlt.json

import java.text.SimpleDateFormat
import java.util.{Date, TimeZone}

import net.liftweb.json.{DateFormat, DefaultFormats, Formats, Serialization, ShortTypeHints}

/**
 * JSON (de)serialization of the document-service model with lift-json.
 * Objects of the given content classes carry their short class name in the field "jsonClass", so
 * content held in AnyRef fields deserializes to its own type. Dates are UTC strings with
 * milliseconds, which sort as time does.
 */
class JSONSerializer(contentClasses: List[Class[_]]) {

  private implicit val formats: Formats = new DefaultFormats {
    override val typeHints = ShortTypeHints(contentClasses)
    override def dateFormatter: SimpleDateFormat = {
      val f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
      f.setTimeZone(TimeZone.getTimeZone("UTC"))
      f
    }
  }

  def dateFormat: DateFormat = formats.dateFormat

  def formatDate(date: Date): String = dateFormat.format(date)

  def serialize(obj: AnyRef): String = Serialization.write(obj)

  def deserialize[T](json: String)(implicit m: Manifest[T]): T = Serialization.read[T](json)

  def deserialize[T](clazz: Class[T], json: String): T = deserialize[T](json)(Manifest.classType[T](clazz))
}
