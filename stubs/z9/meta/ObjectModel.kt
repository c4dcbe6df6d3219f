// Stand-in for the z9 platform's object model; the platform itself is not part of this project.
package z9.meta

object ObjectModel {
    /** [obj] cast to [cls]; the stand-ins have no proxies to unwrap. */
    fun <T> proxySafeCast(obj: Any, cls: Class<T>): T = cls.cast(obj)
}
