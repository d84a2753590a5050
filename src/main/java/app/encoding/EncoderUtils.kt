/*
 * Small helpers that each make one library call: attaching a protobuf tag to a field descriptor,
 * extending a qualified name by one segment with a null check, registering algorithm entries on a
 * provider with text built in a caller's StringBuilder, and appending a sequence size to a
 * builder. They share no state, but every builder argument is changed by the call.
 */
package app.encoding

import com.google.firebase.encoders.FieldDescriptor
import com.google.firebase.encoders.proto.AtProtobuf
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider

/**
 * The tag is wrapped in an AtProtobuf property, which protobuf encoding reads as the field number.
 */
fun buildFieldWithTag(tag: Int, builder: FieldDescriptor.Builder): FieldDescriptor {
    return builder.withProperty(AtProtobuf.builder().tag(tag).build()).build()
}

fun child(child: String, name: FqName, message: String): FqName {
    val fqName = name.child(Name.identifier(child))
    Intrinsics.checkNotNullExpressionValue(fqName, message)
    return fqName
}

/**
 * The builder keeps its earlier content, so the registered value is whatever s already held plus
 * str; key is the algorithm name.
 */
fun addAlgorithm(s: StringBuilder, str: String, provider: ConfigurableProvider, key: String) {
    s.append(str)
    provider.addAlgorithm(key, s.toString())
}

/**
 * Here the builder text plus the OID becomes the key and value is the entry, the reverse of the
 * overload above.
 */
fun addAlgorithm(s: StringBuilder, oid: ASN1ObjectIdentifier, provider: ConfigurableProvider, value: String) {
    s.append(oid);
    provider.addAlgorithm(s.toString(), value)
}

fun lerp(start: Float, stop: Float, fraction: Float, default: Float): Float {
    return default + fraction * (start - stop)
}

/**
 * Appends the element count, not the elements, so a 3-element sequence and a builder holding "n="
 * yield "n=3".
 */
operator fun ASN1Sequence.plus(s: StringBuilder): String {
    s.append(this.size())
    return s.toString()
}
