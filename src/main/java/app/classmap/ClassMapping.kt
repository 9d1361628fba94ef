package app.classmap

import kotlin.jvm.internal.ClassReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KClass

// Returns the Java class; primitive types are replaced by their boxed wrapper classes
@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
fun <T : Any> KClass<T>.toJavaClass(): Class<T> {
	// Any KClass that is not a ClassReference fails this cast with ClassCastException.
	val jClass = (this as ClassReference).jClass as Class<T>
	if (!jClass.isPrimitive)
		return jClass
	// All nine JVM primitive names, void included, map to their wrapper classes.
	return when (jClass.name) {
		"double" -> java.lang.Double::class.java
		"int" -> java.lang.Integer::class.java
		"byte" -> java.lang.Byte::class.java
		"char" -> java.lang.Character::class.java
		"long" -> java.lang.Long::class.java
		"void" -> java.lang.Void::class.java
		"boolean" -> java.lang.Boolean::class.java
		"float" -> java.lang.Float::class.java
		"short" -> java.lang.Short::class.java
		else -> jClass
	} as Class<T>
}

/**
 * The result is cast unchecked to the receiver's type parameter.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> Class<T>.toKClass(): KClass<T> = Reflection.getOrCreateKotlinClass(this) as KClass<T>
