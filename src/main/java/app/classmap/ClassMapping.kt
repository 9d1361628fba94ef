/*
 * Converts between Kotlin KClass and Java Class objects, mapping primitive Java classes to their
 * boxed wrapper classes on the way to Java.
 */
package app.classmap

import kotlin.jvm.internal.ClassReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass

// Returns the Java class; primitive types are replaced by their boxed wrapper classes
@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
fun <T : Any> KClass<T>.toJavaClass(): Class<T> {
	// The cast throws ClassCastException for any KClass that is not a ClassReference.
	val jClass = (this as ClassReference).jClass as Class<T>
	if (!jClass.isPrimitive)
		return jClass
	// For example, Int::class yields the primitive class named "int", which becomes
	// java.lang.Integer.
	return when (jClass.name) {
		"double" -> Double::class.javaObjectType
		"int" -> Int::class.javaObjectType
		"byte" -> Byte::class.javaObjectType
		"char" -> Char::class.javaObjectType
		"long" -> Long::class.javaObjectType
		"void" -> Void::class.java
		"boolean" -> Boolean::class.javaObjectType
		"float" -> Float::class.javaObjectType
		"short" -> Short::class.javaObjectType
		else -> jClass
	} as Class<T>
}

@Suppress("UNCHECKED_CAST")
fun <T : Any> Class<T>.toKClass(): KClass<T> = Reflection.getOrCreateKotlinClass(this) as KClass<T>
