package biz.brarorex.pcng.web

import java.io.Serializable
import org.apache.tapestry.IResourceResolver
import org.apache.tapestry.util.io.ISqueezeAdaptor
import org.apache.tapestry.util.io.SecureSerializableAdaptor

/**
 * Data squeezer that registers a [SecureSerializableAdaptor] in place of any
 * adaptor registered for [Serializable] data.
 */
class DataSqueezer(resolver: IResourceResolver?) : org.apache.tapestry.util.io.DataSqueezer(resolver) {
    /**
     * Every other registration passes through unchanged with the given prefix and adaptor.
     */
    override fun register(prefix: String, dataClass: Class<*>, adaptor: ISqueezeAdaptor) {
        // This is exact class equality. A concrete Serializable class registered directly keeps
        // its own adaptor.
        if (dataClass == Serializable::class.java) {
            // serializable data is always handled by the secure adaptor, the given one is ignored.
            super.register(prefix, Serializable::class.java, SecureSerializableAdaptor())
        } else {
            super.register(prefix, dataClass, adaptor)
        }
    }
}
